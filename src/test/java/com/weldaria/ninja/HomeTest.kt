/*
 * Robolectric tests of the home screen and the screens it leads to: the stored user, the update
 * prompt checked on each resume, the What's new button set by a Firebase Remote Config value, the
 * feature buttons, profile and logout, and a failing user call. Started intents are recorded and
 * read one at a time with nextStarted. drain discards the old ones, so the next read reflects only
 * the action under test. Tests that change backend data or remote config defaults restore them in
 * finally blocks.
 */
package com.weldaria.ninja

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.weldaria.ninja.TestSupport.backend
import com.weldaria.ninja.TestSupport.nextStarted
import com.weldaria.ninja.TestSupport.start
import com.weldaria.ninja.TestSupport.useBackend
import com.weldaria.ninja.TestSupport.waitUntil
import com.weldaria.ninja.activity.*
import com.weldaria.ninja.util.DeviceStore
import com.weldaria.ninja.viewmodel.BookingViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * generateSequence stops at the first null from nextStarted, so every intent recorded so far
     * is consumed and returned.
     */
    private fun drain() = generateSequence { nextStarted() }.toList()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun home() = start(HomeActivity::class.java).get()
    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * The returned object is the element inside backend.data() itself, so changing its properties
     * changes what the backend answers. first throws if no operator has the email.
     */
    private fun operator(email: String) = backend.data().getAsJsonArray("operators").map { it.asJsonObject }.first { it["email"].asString == email }

    @Test
    fun homeStoresTheSignedInUser() {
        useBackend("sunita.sharma@weldaria.test")
        home()
        // A stored mac id shows that the user call has finished and its values were saved.
        waitUntil { DeviceStore.getMacId() != null }
        assertEquals("NA", DeviceStore.getMacId())
        assertEquals("102", DeviceStore.getString("user_id", null))
    }

    @Test
    fun updateCheckOnResume() {
        useBackend("ravi.kumar@weldaria.test")
        val policy = backend.data().getAsJsonObject("appVersion")
        val screen = start(HomeActivity::class.java)
        // The first resume's own check is answered first, so no check below takes its answer.
        waitUntil { ViewModelProvider(screen.get()).get(BookingViewModel::class.java).appUpdateResponse.value != null }
        // Pausing here lets each check below trigger a fresh check with its own resume.
        screen.pause()
        // Each check resumes the same Home, so the update dialog is built on the same builder.
        fun check(min: Int, latest: Int): AlertDialog? {
            policy.addProperty("minVersionCode", min)
            policy.addProperty("latestVersionCode", latest)
            val vm = ViewModelProvider(screen.get()).get(BookingViewModel::class.java)
            val before = vm.appUpdateResponse.value
            screen.resume()
            // Reference inequality with the earlier value means a new reply arrived, even when its
            // contents match the last one.
            waitUntil { vm.appUpdateResponse.value.let { it != null && it !== before } }
            screen.pause()
            return ShadowDialog.getLatestDialog() as AlertDialog?
        }
        try {
            assertNull(check(30, 32)) // the installed 32 is the latest
            // A latest code of 33 is above the installed 32 while the minimum of 30 is not, so the
            // prompt is optional and can be cancelled.
            val soft = check(30, 33)!!
            assertTrue(soft.isShowing && shadowOf(soft).isCancelable)
            assertEquals("Cancel", soft.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
            soft.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            // A forced update after a cancelled soft one has no cancel button.
            val force = check(33, 33)!!
            assertTrue(force.isShowing && !shadowOf(force).isCancelable)
            assertEquals(View.GONE, force.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
            // The drain ensures the intent read below comes from the Update click alone.
            drain()
            force.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            val open = nextStarted()!!
            assertEquals(Intent.ACTION_VIEW, open.action)
            assertEquals(policy["appUrl"].asString, open.dataString)
        } finally {
            // The policy goes back to 30 and 32, the values under which no prompt shows, for later
            // tests.
            policy.addProperty("minVersionCode", 30)
            policy.addProperty("latestVersionCode", 32)
        }
    }

    @Test
    fun whatsNewIsShownOrHiddenByTheRemoteValue() {
        useBackend("ravi.kumar@weldaria.test")
        val shown = home()
        // Idling lets the remote value reach the button before its visibility is read.
        idle()
        val button = shown.findViewById<View>(R.id.whatsNewBtn)
        assertEquals(View.VISIBLE, button.visibility)
        drain()
        button.performClick()
        val intent = nextStarted()!!
        assertEquals(WhatsNewActivity::class.java.name, intent.component!!.className)
        val notes = start(WhatsNewActivity::class.java, intent).get().findViewById<TextView>(R.id.tvData)
        assertTrue(notes.movementMethod is LinkMovementMethod)
        // The notes are HTML with exactly one link, so single() fails if the link is lost or
        // doubled.
        assertEquals("http://127.0.0.1:8080/", (notes.text as Spanned).getSpans(0, notes.length(), URLSpan::class.java).single().url)

        val config = FirebaseRemoteConfig.getInstance()
        // The new defaults hide the button for a Home started after this call. The XML defaults
        // are put back in finally.
        config.setDefaultsAsync(mapOf("whats_new_visibility" to false, "whats_new_html" to "<p>Old news</p>"))
        try {
            val hidden = home()
            idle()
            assertEquals(View.GONE, hidden.findViewById<View>(R.id.whatsNewBtn).visibility)
        } finally {
            config.setDefaultsAsync(R.xml.remote_config_defaults)
        }
    }

    @Test
    fun featureButtonsOpenTheirScreens() {
        useBackend("ravi.kumar@weldaria.test")
        val home = home()
        drain()
        mapOf(
            R.id.addOyeMoneyPlusBtn to AddOyeMoneyPlusRegistration::class.java,
            R.id.sellOyeTicketBtn to SellTicketActivity::class.java,
            R.id.sellOyePassBtn to SellOyePassActivity::class.java,
            R.id.searchRideHistoryBtn to SearchRideActivity::class.java,
            R.id.dashboardBtn to DashboardActivity::class.java,
            R.id.bookingDashboardBtn to BookingDashboardActivity::class.java,
            R.id.bookingAcceptanceDashboardBtn to BookingAcceptanceActivity::class.java,
            R.id.vehicleProfileDashboardBtn to VehicleProfileActivity::class.java,
            R.id.cashCollectionBtn to CashCollectionActivity::class.java,
            R.id.inactiveVehiclesBTN to InactiveVehicleActivity::class.java,
            R.id.routeWiseVehicleBtn to RouteWiseVehicleActivity::class.java,
            R.id.demandHeatMapBtn to DemandHeatMapActivity::class.java,
            R.id.driverPartnerSafetyBtn to DriverPartnerSafetyActivity::class.java,
            R.id.ninjaDashboardBtn to PassDashboardActivity::class.java,
            R.id.ninjaDashboardOyeMoneyBtn to OyeMoneyPlusDashboardActivity::class.java,
            R.id.btnUploadPamphlet to UploadPamphletActivity::class.java,
        ).forEach { (id, screen) ->
            home.findViewById<View>(id).performClick()
            // Each click must start exactly the mapped screen. A null intent or any other class
            // fails here.
            assertEquals(screen.name, nextStarted()?.component?.className)
        }
    }

    @Test
    fun profileShowsTheUserAndLogsOutToLogin() {
        useBackend("ravi.kumar@weldaria.test")
        val home = home()
        // Waiting here ensures the device values are stored before the profile screen reads them.
        waitUntil { DeviceStore.getMacId() != null }
        drain()
        home.findViewById<View>(R.id.ivProfile).performClick()
        val profile = start(ProfileActivity::class.java, nextStarted()).get()
        waitUntil { text(profile, R.id.tv_profile_name_profile) == "Ravi Kumar" }
        assertEquals("9876543210", text(profile, R.id.tv_mobile_no_profile))
        assertEquals("ravi.kumar@weldaria.test", text(profile, R.id.tvEmailValue))
        assertEquals("EMP101", text(profile, R.id.tvEmpIdValue))
        assertEquals("AA:BB:CC:DD:EE:FF", text(profile, R.id.tv_mac_id))

        profile.findViewById<View>(R.id.btnLogout).performClick()
        val no = ShadowDialog.getLatestDialog() as AlertDialog
        // Cancelling the logout dialog must keep both the screen and the stored token.
        no.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(no.isShowing || profile.isFinishing)
        assertNotNull(DeviceStore.getToken())

        profile.findViewById<View>(R.id.btnLogout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(DeviceStore.getToken())
        assertTrue(profile.isFinishing)
        val splash = nextStarted()!!
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        // The flags are compared for equality, so any extra flag on the splash intent fails.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.flags)
        start(SplashActivity::class.java, splash)
        // With no token left, the splash screen goes on to the login screen.
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun aFailedUserCallShowsTheServerMessageAndTryAgainRefetches() {
        useBackend("ravi.kumar@weldaria.test")
        val ravi = operator("ravi.kumar@weldaria.test")
        // The disabled flag makes the backend refuse this operator's user call. The flag is
        // removed in finally, so the object is left as it was.
        ravi.addProperty("disabled", true)
        try {
            val homeError = home().findViewById<View>(R.id.layoutSomethingWrong)
            waitUntil { homeError.visibility == View.VISIBLE }
            assertEquals("This account is disabled", homeError.findViewById<TextView>(R.id.tvMessage).text.toString())

            val profile = start(ProfileActivity::class.java).get()
            val profileError = profile.findViewById<View>(R.id.layoutSomethingWrong)
            waitUntil { profileError.visibility == View.VISIBLE }
            // The operator is enabled again before Try again, so the refetch succeeds and hides
            // the error layout.
            ravi.addProperty("disabled", false)
            profileError.findViewById<View>(R.id.btnTryAgain).performClick()
            waitUntil { text(profile, R.id.tv_profile_name_profile) == "Ravi Kumar" }
            assertEquals(View.GONE, profileError.visibility)
        } finally {
            ravi.remove("disabled")
        }
    }

    @Test
    fun testListShowsTheFeatureNames() {
        // This test selects no backend user. The list is built from the feature names alone.
        val list = start(TestActivity::class.java).get().findViewById<RecyclerView>(R.id.recyclerView)
        idle()
        // A non-zero child count after idling shows that the list was laid out and bound.
        assertTrue(list.childCount > 0)
        assertEquals("Booking Dashboard", (list.getChildAt(0).findViewById<TextView>(R.id.textView)).text.toString())
    }
}
