/*
 * Robolectric tests drive the fleet screens (vehicle profiles, cash collection, inactive vehicles,
 * route-wise vehicles and the demand heat map) against a test backend chosen by useBackend before
 * any screen starts. Each test starts an activity, works its controls, then polls with waitUntil
 * until a list or view shows the backend's reply, and compares the shown texts. Detail screens are
 * started from the intent that the tapped row launched, taken with nextStarted. Edits to
 * backend.data() are put back in finally blocks so that later tests see the same data.
 */
package com.weldaria.ninja

import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.TileProvider
import com.google.gson.JsonArray
import com.weldaria.ninja.RideFleetUi.RAVI
import com.weldaria.ninja.RideFleetUi.dialled
import com.weldaria.ninja.RideFleetUi.pickDate
import com.weldaria.ninja.RideFleetUi.pickRegion
import com.weldaria.ninja.RideFleetUi.row
import com.weldaria.ninja.RideFleetUi.settle
import com.weldaria.ninja.RideFleetUi.text
import com.weldaria.ninja.RideFleetUi.texts
import com.weldaria.ninja.TestSupport.backend
import com.weldaria.ninja.TestSupport.nextStarted
import com.weldaria.ninja.TestSupport.start
import com.weldaria.ninja.TestSupport.useBackend
import com.weldaria.ninja.TestSupport.waitUntil
import com.weldaria.ninja.activity.CashCollectionActivity
import com.weldaria.ninja.activity.DemandHeatMapActivity
import com.weldaria.ninja.activity.InactiveVehicleActivity
import com.weldaria.ninja.activity.InactiveVehicleDetailActivity
import com.weldaria.ninja.activity.RouteWiseVehicleActivity
import com.weldaria.ninja.activity.RouteWiseVehicleDetailActivity
import com.weldaria.ninja.activity.VehicleProfileActivity
import com.weldaria.ninja.api.RideApi
import com.weldaria.ninja.viewmodel.BookingViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/** Vehicle profile, cash collection, inactive and route-wise vehicles, the demand heat map. */
@RunWith(RobolectricTestRunner::class)
class FleetTest {

    @Test
    fun vehicleProfilesPageARegionByEightOrShowOneVehicle() {
        useBackend(RAVI)
        val a = start(VehicleProfileActivity::class.java).get()
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        a.pickRegion(1) // Gurugram: 12 vehicles
        a.findViewById<View>(R.id.searchBtn).performClick()
        // The first reply holds 8 rows. Scrolling to row 7, the last of that page, is expected to
        // ask for the next page, so a count of 12 shows that the remaining 4 were appended.
        waitUntil { list.adapter!!.itemCount == 8 }
        list.scrollToPosition(7)
        waitUntil { list.adapter!!.itemCount == 12 }
        assertEquals("VBN - HR26AB2012", list.row(11).text(R.id.tvVBN))

        // With a VBN in the field, the same search replaces the 12 paged rows with the single
        // matching vehicle instead of appending to them.
        a.findViewById<EditText>(R.id.vbnET).setText("HR26AB2001")
        a.findViewById<View>(R.id.searchBtn).performClick()
        waitUntil { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("VBN - HR26AB2001", "Total Ride - 2", "9811000005", "2026-08-18", "2026-12-10", "2026-12-10"),
            list.row(0).texts(R.id.tvVBN, R.id.tvTotalRide, R.id.tvMobile, R.id.tvOnboarded, R.id.tvlastRide, R.id.tvlastDuty))
        // A row tap is expected to dial the row's mobile number, so dialled() should return it as
        // a tel: URI.
        list.row(0).performClick()
        assertEquals("tel:9811000005", dialled())
    }

    @Test
    fun cashCollectionShowsAVehiclesRidesAndCashPerHour() {
        useBackend(RAVI)
        val a = start(CashCollectionActivity::class.java).get()
        val list = a.findViewById<RecyclerView>(R.id.cashRecyclerView)
        // Waiting for the first region to be selected ensures the spinner is filled before the
        // date and VBN are set.
        waitUntil { a.findViewById<Spinner>(R.id.spinnerRegion).selectedItem == "Noida" }
        a.pickDate(R.id.dateBtn)
        a.findViewById<EditText>(R.id.vbnET).setText("DL1RA1001")
        // The chip sends the query. The reply is expected to hold three hourly morning slots.
        a.findViewById<View>(R.id.morningChip).performClick()
        waitUntil { list.isShown && list.adapter!!.itemCount == 3 }
        // Each expected string is one row's time, ride count and cash texts joined by spaces.
        assertEquals(listOf("06:00 - 07:00 2 ₹90", "07:00 - 08:00 1 ₹0", "08:00 - 09:00 1 ₹20"), list.texts(R.id.timeTv, R.id.ridesTv, R.id.cashTv))
        assertEquals("Noida", a.text(R.id.tvRegionValue))
    }

    @Test
    fun inactiveVehiclesGroupByHourAndAGroupListsItsVehicles() {
        useBackend(RAVI)
        val screen = start(InactiveVehicleActivity::class.java)
        waitUntil { screen.get().findViewById<Spinner>(R.id.spinnerRegion).selectedItem == "Noida" }
        // A rotation while the regions are fetched again lists each region once.
        ReflectionHelpers.setStaticField(RideApi::class.java, "cachedRegion", null)
        // cachedRegion was cleared just before, so the recreated screen must fetch regions again.
        // The wait below ends when that fetch has stored a new cache.
        screen.recreate()
        val a = screen.get()
        waitUntil { ReflectionHelpers.getStaticField<Any?>(RideApi::class.java, "cachedRegion") != null }
        // Three entries, not six, means the refetched regions did not stack on the ones from
        // before the rotation.
        assertEquals(3, a.findViewById<Spinner>(R.id.spinnerRegion).count)
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        a.pickDate(R.id.dateBtn)
        a.findViewById<View>(R.id.morningChip).performClick()
        waitUntil { list.isShown && list.adapter!!.itemCount == 3 }
        // Each row is an hour slot and its count of inactive vehicles.
        assertEquals(listOf("06:00 - 07:00 3", "07:00 - 08:00 3", "08:00 - 09:00 4"), list.texts(R.id.timeTV, R.id.rideCountTV))

        // Tapping the 08:00 slot, the one with 4 vehicles, launches the detail screen. Its intent
        // is replayed so the detail lists exactly that slot's vehicles.
        list.row(2).findViewById<View>(R.id.parentLayout).performClick()
        val detail = start(InactiveVehicleDetailActivity::class.java, nextStarted()).get()
        val vehicles = detail.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("DL1RA1002 9811000002", "DL1RA1003 9811000003", "DL1RA1004 9811000004", "DL1RA1005 9811000010"),
            vehicles.texts(R.id.vbnNumberTV, R.id.mobileTV))
        vehicles.row(3).findViewById<View>(R.id.parentLayout).performClick()
        assertEquals("tel:9811000010", dialled())

        // A window without inactive vehicles empties the list.
        val fleet = backend.data()["vehicles"]
        // JsonObject.add replaces the existing "vehicles" member, so the backend answers with no
        // vehicles until finally puts the saved array back.
        backend.data().add("vehicles", JsonArray())
        try {
            a.findViewById<View>(R.id.eveningChip).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == a.getString(R.string.no_data_available) }
        } finally {
            backend.data().add("vehicles", fleet)
        }
        // The empty reply clears the adapter instead of leaving the morning rows in place.
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun routeWiseVehiclesCountARegionsRoutesAndARouteListsItsVehicles() {
        useBackend(RAVI)
        val a = start(RouteWiseVehicleActivity::class.java).get()
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.isShown && list.adapter!!.itemCount == 2 } // Noida, selected first
        // Row 0 counts 3 vehicles, the same three that the detail screen lists below.
        assertEquals(listOf("Sector 18 - Botanical Garden 3", "Sector 62 - City Centre 2"), list.texts(R.id.tvRoute, R.id.tvCountVehicle))

        list.row(0).performClick()
        val detail = start(RouteWiseVehicleDetailActivity::class.java, nextStarted()).get()
        assertEquals(listOf("DL1RA1001 9811000001", "DL1RA1002 9811000002", "DL1RA1005 9811000010"),
            detail.findViewById<RecyclerView>(R.id.recyclerView).texts(R.id.vbnNumberTV, R.id.mobileTV))
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theHeatMapOfARegionsBookingsIsFittedAndDrawn() {
        useBackend(RAVI)
        val a = start(DemandHeatMapActivity::class.java).get()
        var map: GoogleMap? = null
        (a.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        waitUntil { map != null && a.findViewById<View>(R.id.btnSelectRegion).isShown }
        a.pickRegion(0, R.id.btnSelectRegion) // Noida
        val refresh = a.findViewById<TextView>(R.id.btnRefresh)
        waitUntil { refresh.isShown }

        // The camera frames Noida's ten bookings (28.567..28.5745 N, 77.319..77.3238 E).
        val camera = map!!.cameraPosition
        // The camera's toString is the failure message, so a miss shows the actual target and
        // zoom.
        assertTrue(camera.toString(), camera.target.latitude in 28.567..28.5745 && camera.target.longitude in 77.319..77.3238 && camera.zoom > 13)
        // The map's layers are read by reflection. One layer means a single tile overlay, whose
        // provider draws the heat.
        val layers = ReflectionHelpers.callInstanceMethod<List<Any>>(map, "layers")
        assertEquals(1, layers.size)
        val provider = ReflectionHelpers.getField<TileProvider>(layers[0], "provider")
        // The standard Web Mercator tile formula finds the tile holding a point near the bookings.
        // For example, at zoom 14, n is 16384 and x = floor(257.3214 / 360 × 16384) = 11710.
        val zoom = floor(camera.zoom).toInt()
        val n = 1 shl zoom
        val lat = Math.toRadians(28.57)
        val x = floor((77.3214 + 180) / 360 * n).toInt()
        val y = floor((1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2 * n).toInt()
        val tile = provider.getTile(x, y, zoom)!!
        val bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.size)
        // Every fourth pixel in each direction is sampled. Any pixel with a non-zero alpha byte
        // (the top 8 bits of ARGB) means heat was drawn on the tile.
        assertTrue("no heat over a booking", (0 until bitmap.height step 4).any { j -> (0 until bitmap.width step 4).any { i -> bitmap.getPixel(i, j) ushr 24 != 0 } })

        // Refresh reloads, then locks for 5 s.
        refresh.performClick()
        // A label starting with 00:0 is the lock's countdown. Together with the hidden progress
        // bar, it shows that the reload finished and the lock began.
        waitUntil { refresh.text.startsWith("00:0") && a.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        // Idling 6 s, one more than the lock, runs the countdown's delayed posts so the label
        // returns to the refresh text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(a.getString(R.string.refresh), refresh.text)
    }

    @Test
    fun errorsTheLastProfilePageAnUnknownVehicleAndARegionTheServerRefuses() {
        useBackend(RAVI)
        // Noida's 5 vehicles make a short first page: scrolling to its end asks for no more.
        val profile = start(VehicleProfileActivity::class.java).get()
        val list = profile.findViewById<RecyclerView>(R.id.recyclerView)
        profile.pickRegion(0)
        var replies = 0
        // observeForever counts every driver-list reply from the screen's shared BookingViewModel,
        // including replies after the first page.
        ViewModelProvider(profile)[BookingViewModel::class.java].driverListResponse.observeForever { replies++ }
        profile.findViewById<View>(R.id.searchBtn).performClick()
        waitUntil { list.adapter!!.itemCount == 5 }
        // Binding row 4, the last of the 5, is where another page would be requested if one were
        // due. A count that stays at 1 shows none was.
        list.row(4)
        settle()
        assertEquals(1, replies)

        val cash = start(CashCollectionActivity::class.java).get()
        waitUntil { cash.findViewById<Spinner>(R.id.spinnerRegion).selectedItem == "Noida" }
        cash.findViewById<EditText>(R.id.vbnET).setText("XX00ZZ0000")
        // An unknown VBN gets no rows. The error layout shows the server's message with the VBN
        // quoted.
        cash.findViewById<View>(R.id.eveningChip).performClick()
        val wrong = cash.findViewById<View>(R.id.layoutSomethingWrong)
        waitUntil { wrong.isShown }
        assertEquals("No vehicle found with VBN XX00ZZ0000", wrong.text(R.id.tvMessage))

        // Regions that failed to load are asked for again by Try again.
        ReflectionHelpers.setStaticField(RideApi::class.java, "cachedRegion", null)
        // remove returns the array so it can be restored. With no cache and no regions, the new
        // screen's region fetch fails.
        val allRegions = backend.data().remove("regions")
        val retry = start(CashCollectionActivity::class.java).get()
        val failed = retry.findViewById<View>(R.id.layoutSomethingWrong)
        try {
            waitUntil { failed.isShown }
        } finally {
            // Regions are restored before Try again, so the refetch succeeds and selects the first
            // region.
            backend.data().add("regions", allRegions)
        }
        failed.findViewById<View>(R.id.btnTryAgain).performClick()
        waitUntil { retry.findViewById<Spinner>(R.id.spinnerRegion).selectedItem == "Noida" }

        val heat = start(DemandHeatMapActivity::class.java).get()
        waitUntil { heat.findViewById<View>(R.id.btnSelectRegion).isShown }
        val regions = backend.data().getAsJsonArray("regions")
        // The third region is removed while the heat map still offers it, so picking index 2 asks
        // for a region the server no longer serves. The array is restored in finally.
        val dwarka = regions.remove(2)
        try {
            heat.pickRegion(2, R.id.btnSelectRegion)
            val error = heat.findViewById<TextView>(R.id.tvErrorMessage)
            waitUntil { error.isShown }
            assertEquals("Region 3 is not served", error.text.toString())
        } finally {
            regions.add(dwarka)
        }
    }
}
