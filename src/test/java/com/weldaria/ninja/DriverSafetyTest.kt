package com.weldaria.ninja

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonObject
import com.weldaria.ninja.TestSupport.backend
import com.weldaria.ninja.TestSupport.nextStarted
import com.weldaria.ninja.TestSupport.start
import com.weldaria.ninja.TestSupport.useBackend
import com.weldaria.ninja.TestSupport.waitUntil
import com.weldaria.ninja.activity.DisplayImageActivity
import com.weldaria.ninja.activity.DriverPartnerSafetyActivity
import com.weldaria.ninja.activity.DriverSafetyDetailActivity
import com.weldaria.ninja.activity.ImageCaptureActivity
import com.weldaria.ninja.activity.UploadPamphletActivity
import com.weldaria.ninja.util.ImageUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/**
 * NATIVE graphics decodes real pixels, which the JPEG header and placeholder bitmap checks rely
 * on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DriverSafetyTest {

    /**
     * The test operator signs in with this account through useBackend.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val ravi = "ravi.kumar@weldaria.test"

    /**
     * Bluetooth is granted too because PermissionUtils needs the whole set. A single missing
     * permission would start a permission request instead of the screen's flow.
     */
    private fun grantCamera() = shadowOf(app).grantPermissions(CAMERA, ACCESS_FINE_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT)

    /**
     * The backend's live record, read after the screens have written to it. first throws if no
     * vehicle has that id.
     */
    private fun vehicle(id: Int): JsonObject =
        backend.data().getAsJsonArray("vehicles").map { it.asJsonObject }.first { it["vehicleId"].asInt == id }

    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    /**
     * Counts adapter rows, not only those laid out on screen.
     */
    private fun rows(list: Activity) = list.v<RecyclerView>(R.id.rvDriverList).adapter!!.itemCount

    /**
     * Searches only the rows laid out on screen, waiting until the row with that number is bound.
     */
    private fun row(list: Activity, oyeNumber: String): View {
        val rv = list.v<RecyclerView>(R.id.rvDriverList)
        var found: View? = null
        waitUntil {
            found = (0 until rv.childCount).map { rv.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.tvOyeNumber).text == oyeNumber }
            found != null
        }
        return found!!
    }

    private fun scrollToEnd(list: Activity) {
        // Scrolling to the last row is what asks the list for its next page.
        list.v<RecyclerView>(R.id.rvDriverList).scrollToPosition(rows(list) - 1)
        waitUntil { true }
    }

    /** Runs the real capture screen and returns its RESULT_OK data. */
    private fun capture(): Intent {
        // The capture screen is driven for real, so the file it returns is a camera output, not a
        // fixture.
        val screen = start(ImageCaptureActivity::class.java, Intent().putExtra("LENS_TYPE", 1)).get()
        screen.v<View>(R.id.captureButton).performClick()
        waitUntil { screen.isFinishing }
        // Fails here, at the capture, rather than at a later upload.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        return shadowOf(screen).resultIntent
    }

    /** Answers the screen's pending camera request with a real capture. */
    private fun answerCapture(screen: Activity) {
        // The screen must have asked for ImageCaptureActivity; a real capture result is then fed
        // back to it.
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(ImageCaptureActivity::class.java.name, request.intent.component!!.className)
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, capture())
    }

    /**
     * Starts the list with the backend held, so that, as on a device, the spinner's first
     * selection (which empties the list) comes before the first page arrives.
     */
    private fun startList(): Activity =
        synchronized(backend) { start(DriverPartnerSafetyActivity::class.java).get().also { waitUntil { true } } }

    /** Opens the signed-in operator's list and taps the row of oyeNumber. */
    private fun openDetail(oyeNumber: String): Triple<Activity, Intent, DriverSafetyDetailActivity> {
        val list = startList()
        // Four rows: the operator's own vehicles in the backend data.
        waitUntil { rows(list) == 4 }
        row(list, oyeNumber).performClick()
        // The row opens the detail for a result. The same intent starts the detail here and later
        // carries its result back.
        val open = shadowOf(list).nextStartedActivityForResult.intent
        val detail = start(DriverSafetyDetailActivity::class.java, open).get()
        // The form is shown only after the detail's record has loaded.
        waitUntil { detail.v<View>(R.id.clParentLayout).visibility == View.VISIBLE }
        return Triple(list, open, detail)
    }

    @Test
    fun captureReturnsAJpegFile() {
        val file = File(capture().getStringExtra("file_path")!!)
        val head = file.readBytes().take(2).map { it.toInt() and 0xff }
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(listOf(0xFF, 0xD8), head)
        // A file that is not there decodes to null rather than throwing.
        assertNull(ImageUtils.decodeSampledBitmap(File(file.parent, "missing.jpg").path, 100, 100))
    }

    @Test
    fun theListFiltersByRegionAndPagesBy20() {
        useBackend(ravi)
        val vehicles = backend.data().getAsJsonArray("vehicles")
        // Twenty-two added vehicles push both the own list and the region list past one page of
        // 20.
        val extra = (1..22).map { n ->
            JsonObject().apply {
                addProperty("vehicleId", 900 + n); addProperty("driverId", 950 + n)
                addProperty("oyeNumber", "DL3ZZ%04d".format(n)); addProperty("regionId", 3); addProperty("ninjaId", "101")
            }
        }
        extra.forEach(vehicles::add)
        try {
            val list = startList()
            waitUntil { rows(list) == 20 } // own: 4 + 22
            // Once the first driver's photo is shown, the rows reused for drivers without a
            // photo show the placeholder, not that photo.
            val placeholder = BitmapFactory.decodeResource(app.resources, R.drawable.bg_placeholder_transparent_with_oye_logo)
            val photo = { row: View -> (row.findViewById<ImageView>(R.id.ivProfileImage).drawable as? BitmapDrawable)?.bitmap }
            // Waits until a real photo is shown in one row before checking the reused rows after
            // the scroll.
            waitUntil { photo(row(list, "DL1RA1001"))?.sameAs(placeholder) == false }
            scrollToEnd(list)
            // The second page adds the remaining six.
            waitUntil { rows(list) == 26 }
            val rv = list.v<RecyclerView>(R.id.rvDriverList)
            assertTrue((0 until rv.childCount).map { rv.getChildAt(it) }.all { photo(it)?.sameAs(placeholder) == true })

            // Selection 1 switches to the region filter and brings up the region picker; selection
            // 0 is the own list.
            list.v<Spinner>(R.id.spinnerFilter).setSelection(1)
            waitUntil { list.v<View>(R.id.tvSelectRegion).isShown }
            // The spinner change starts a reload; it must finish before the region sheet is
            // opened.
            waitUntil { list.v<View>(R.id.progressBar).visibility == View.GONE }
            list.v<View>(R.id.tvSelectRegion).performClick()
            val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
            // The backend data holds three regions.
            waitUntil { sheet.findViewById<RecyclerView>(R.id.recyclerView)!!.childCount == 3 }
            val regions = sheet.findViewById<RecyclerView>(R.id.recyclerView)!!
            (0 until 3).map { regions.getChildAt(it).findViewById<TextView>(R.id.textView) }.first { it.text == "Dwarka" }.performClick()
            repeat(2) { // the same region searched again starts from page 1
                list.v<View>(R.id.searchBtn).performClick()
                waitUntil { rows(list) == 20 } // Dwarka: 2 + 22
                scrollToEnd(list)
                waitUntil { rows(list) == 24 }
            }

            list.v<Spinner>(R.id.spinnerFilter).setSelection(0)
            // Going back to the own filter empties the list until a search is made.
            waitUntil { rows(list) == 0 }
            list.v<View>(R.id.searchBtn).performClick()
            waitUntil { rows(list) == 20 }
            scrollToEnd(list)
            waitUntil { rows(list) == 26 } // later pages of "self" again
        } finally {
            // The backend data is shared by all tests, so the added vehicles are removed even when
            // an assertion fails.
            extra.forEach(vehicles::remove)
        }
    }

    @Test
    fun aVehicleIsSanitizedFromItsRowAndTheRowIsUpdated() {
        useBackend(ravi)
        grantCamera()
        val (list, open, detail) = openDetail("DL1RA1003")
        val status = { row(list, "DL1RA1003").findViewById<TextView>(R.id.tvStatus).text.toString() }
        // The row's status before the sanitization; it has to change once the detail returns.
        assertEquals("Rejected", status())
        // The backend's record of this vehicle, checked after each upload to see what arrived.
        val car = vehicle(203)
        val busy = { detail.v<View>(R.id.progressBar).visibility == View.VISIBLE }

        // A plausible temperature, unlike the value errorPaths uses to get a refusal.
        detail.v<EditText>(R.id.etEnterTemp).setText("37.2")
        detail.v<View>(R.id.rbCelsius).performClick()
        detail.v<View>(R.id.tvReclickBodyTemp).performClick()
        answerCapture(detail)
        detail.v<View>(R.id.btnUpload).performClick()
        // An upload is done when the spinner is gone and the record points at a stored upload.
        waitUntil { !busy() && car["bodyTempImageUrl"].asString.contains("/files/upload-") }
        assertEquals("37.2", car["driverTemperature"].asString)
        assertEquals("C", car["tempUnit"].asString)

        detail.v<View>(R.id.ivAddVehicleImage).performClick()
        answerCapture(detail)
        waitUntil { !busy() && car["vehicleSanitizeImageUrl"].asString.contains("/files/upload-") }

        // The preview opens the uploaded picture, which the backend serves.
        generateSequence { nextStarted() }.count()
        detail.v<View>(R.id.tvPreviewBodyTempPhoto).performClick()
        val preview = nextStarted()!!
        assertEquals(DisplayImageActivity::class.java.name, preview.component!!.className)
        val url = car["bodyTempImageUrl"].asString
        assertEquals(url, preview.getStringExtra("data"))
        val served = URL(url).readBytes()
        // The shown picture must match, byte for byte, a file in the app's Images folder.
        assertTrue(app.getDir("Images", 0).listFiles()!!.any { it.readBytes().contentEquals(served) })
        val shown = start(DisplayImageActivity::class.java, preview).get() as AppCompatActivity
        assertEquals("Body Temperature Image", shown.supportActionBar!!.title)

        detail.v<View>(R.id.btnSubmit).performClick()
        waitUntil { detail.isFinishing }
        // Submitting changes the backend record itself, not only the screen.
        assertEquals(2, car["sanitizationState"].asInt)
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        // The detail's result is handed to the list by hand, because both screens were started
        // separately.
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, shadowOf(detail).resultIntent)
        waitUntil { status() == "Pending" }
    }

    @Test
    fun aPamphletIsStoredWithItsLocation() {
        useBackend(ravi)
        grantCamera()
        val locations = app.getSystemService(LocationManager::class.java)
        // The screen listens on GPS, so that provider must be on before the fix is simulated.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val controller = start(UploadPamphletActivity::class.java)
        val screen = controller.get()
        screen.v<View>(R.id.ivAddVehicleImage).performClick()
        answerCapture(screen)
        // Before the first fix nothing is uploaded.
        screen.v<View>(R.id.btnUpload).performClick()
        assertEquals(screen.getString(R.string.waiting_for_location), ShadowToast.getTextOfLatestToast())
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // These values come back below as the stored document's lat and lon text.
            latitude = 28.5355; longitude = 77.391; time = System.currentTimeMillis()
        })
        waitUntil { true }
        screen.v<View>(R.id.btnUpload).performClick()
        waitUntil { screen.isFinishing }
        // The screen's location updates end with it.
        controller.destroy()
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        assertEquals("Uploaded Successfully", ShadowToast.getTextOfLatestToast())
        val doc = backend.data().getAsJsonArray("documents").last().asJsonObject
        assertEquals("28.5355", doc["lat"].asString)
        assertEquals("77.391", doc["lon"].asString)
        assertEquals("pamphlet", doc["type"].asString)
        // -1 and -40 are 0xFF and 0xD8 as signed bytes: the stored file is a JPEG.
        assertArrayEquals(byteArrayOf(-1, -40), URL(doc["url"].asString).readBytes().copyOf(2))
    }

    @Test
    fun errorPaths() {
        useBackend(ravi)
        grantCamera()
        // No record yet (code 1): the form still opens.
        val (_, _, detail) = openDetail("DL3CD3001")
        // An upload the server refuses: its message is shown and nothing is stored.
        detail.v<EditText>(R.id.etEnterTemp).setText("150")
        detail.v<View>(R.id.rbCelsius).performClick()
        detail.v<View>(R.id.ivAddBodyTempPhoto).performClick()
        answerCapture(detail)
        detail.v<View>(R.id.btnUpload).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Body temperature 150 C is not plausible" }
        // A refused upload leaves no image on the backend record.
        assertFalse(vehicle(208).has("images"))

        // No location permission: the pamphlet screen asks for it, and Cancel closes the screen.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        val screen = start(UploadPamphletActivity::class.java).get()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Permissions Required", dialog.findViewById<TextView>(R.id.tvTitle).text)
        dialog.findViewById<View>(R.id.btnNegative).performClick()
        assertTrue(screen.isFinishing)
    }
}
