/*
 * Robolectric tests of CRN search, the rides dashboard, the booking dashboard and booking
 * acceptance, each run against the backend data with the RAVI account. The screens are driven
 * through their spinners, buttons, region sheet and date dialog with the RideFleetUi helpers, and
 * read back as row texts joined by spaces. The tests check per-day counts and the lockout timer
 * after a search or refresh. They also check that a region change sends the route its spinner
 * shows, and that acceptance pages by ten and retries a refused page.
 */
package com.weldaria.ninja

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.RideFleetUi.RAVI
import com.weldaria.ninja.RideFleetUi.dialled
import com.weldaria.ninja.RideFleetUi.pick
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
import com.weldaria.ninja.activity.BookingAcceptanceActivity
import com.weldaria.ninja.activity.BookingDashboardActivity
import com.weldaria.ninja.activity.DashboardActivity
import com.weldaria.ninja.activity.SearchRideActivity
import com.weldaria.ninja.viewmodel.BookingViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Search by CRN, the rides dashboard, the booking dashboard and booking acceptance. */
@RunWith(RobolectricTestRunner::class)
class RidesAndBookingsTest {

    @Test
    fun aCrnShowsItsRideCardAndTheTicketMailCarriesIt() {
        useBackend(RAVI)
        val a = start(SearchRideActivity::class.java).get()
        // Types the CRN, presses Go and waits until the ride header mentions that CRN, so each
        // search has finished before its fields are read.
        fun search(crn: String) {
            a.findViewById<EditText>(R.id.etCrnNumber).setText(crn)
            a.findViewById<View>(R.id.btnGo).performClick()
            waitUntil { a.findViewById<TextView>(R.id.tvRideCrnTimeDistance).text.contains(crn) }
        }
        search("CRN100014")
        assertEquals("COMPLETED", a.text(R.id.tvRideDetailValue))
        // This is a coupon ride: the trip fare of 40 less the discount of 10 leaves the 30 shown
        // as both actual fare and cash.
        assertEquals(listOf("₹ 40", "₹ 30", "₹ 10", "₹ 30", "Suresh Yadav", "DL1RA1002", "Sector 18, Noida", "Coupon applied", "FIRST10"),
            a.texts(R.id.tvTripFare, R.id.tvActualFare, R.id.tvDiscountAmount, R.id.tvCashAmount, R.id.tvDriverName,
                R.id.tvVehicleBrandingNo, R.id.tvStartlocationRideDetails, R.id.tvSubscriptionApplied, R.id.tvSubscriptionCode))
        // A subscription ride after a coupon ride gets its own label.
        search("CRN100011")
        assertEquals(listOf("Subscription applied", "NDA30", "CARD-0001", "Sikanderpur, Gurugram"),
            a.texts(R.id.tvSubscriptionApplied, R.id.tvSubscriptionCode, R.id.tvCardIndentifier_ride_details, R.id.tvStartlocationRideDetails))

        // The ticket is raised with the second search's ride on screen, and the subject below
        // names CRN100011.
        a.findViewById<View>(R.id.btnRaiseTicket).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<RadioButton>(R.id.rbOthers).performClick()
        dialog.findViewById<View>(R.id.btnShare).performClick()
        // The started intent carries the mail intent under EXTRA_INTENT, as a chooser does, so the
        // mail is read from there.
        val mail = nextStarted()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("Others | CRN - CRN100011", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    @Config(qualifiers = "h900dp") // room for the list below the filters
    fun theDashboardCountsRidesPerDayByRouteAndModeOrByVehicle() {
        useBackend(RAVI)
        val a = start(DashboardActivity::class.java).get()
        val regions = a.findViewById<Spinner>(R.id.spinnerRegion)
        val routes = a.findViewById<Spinner>(R.id.spinnerRoute)
        val modes = a.findViewById<Spinner>(R.id.spinnerRideMode)
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        // Four regions, two modes and a visible Search button together mark that the screen's
        // first loads are done.
        waitUntil { regions.count == 4 && modes.count == 2 && a.findViewById<View>(R.id.searchBtn).isShown }
        regions.pick(1) // Noida
        // Picking a region reloads the route spinner. The expected name in its second entry shows
        // the reload is finished before a route is picked.
        waitUntil { routes.count == 2 && routes.getItemAtPosition(1) == "Sector 62 - City Centre" }
        routes.pick(1)
        modes.pick(1) // Private
        a.findViewById<View>(R.id.searchBtn).performClick()
        waitUntil { list.isShown && list.adapter!!.itemCount == 2 }
        // Each row is a date and a ride count: two days with one Private ride each on that route.
        assertEquals(listOf("2026-12-10 1", "2026-12-09 1"), list.texts(R.id.dateTV, R.id.rideCountTV))

        // A hit locks Search for a minute.
        assertFalse(a.findViewById<View>(R.id.searchBtn).isShown)
        assertTrue(a.findViewById<View>(R.id.timerTV).isShown)
        // Advancing the main looper's clock by 61 seconds runs out the one-minute lock, so Search
        // is shown again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(a.findViewById<View>(R.id.searchBtn).isShown)

        // Another region, its route spinner left on its second entry: the search sends the route
        // that the spinner shows there, not the old region's route.
        regions.pick(2) // Gurugram
        modes.pick(0) // Shared
        // The wait reads the route the spinner displays, which matches only once the new region's
        // routes are in.
        waitUntil { (routes.selectedView as TextView?)?.text == "Sikanderpur - Cyber City" }
        a.findViewById<View>(R.id.searchBtn).performClick()
        waitUntil { list.isShown && list.adapter!!.itemCount == 1 }
        assertEquals(listOf("2026-12-10 1"), list.texts(R.id.dateTV, R.id.rideCountTV))
        // Clears this search's lock before the next search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))

        modes.pick(0) // Shared
        // With a vehicle number typed, the Shared count is per vehicle: 4 + 1 + 1 + 1 = 7 rides
        // over four days.
        a.findViewById<EditText>(R.id.vbnET).setText("DL1RA1001")
        a.findViewById<View>(R.id.searchBtn).performClick()
        waitUntil { list.isShown && list.adapter!!.itemCount == 4 }
        assertEquals(listOf("2026-12-10 4", "2026-12-09 1", "2026-12-08 1", "2026-12-03 1"), list.texts(R.id.dateTV, R.id.rideCountTV))

        // Back to "All": the search sends no region and no route, so Private counts every route.
        regions.pick(0)
        modes.pick(1)
        a.findViewById<View>(R.id.searchBtn).performClick()
        waitUntil { list.isShown && list.adapter!!.itemCount == 3 }
        // Private over every route gives 2 + 1 + 1 = 4 rides over three days, against 2 rides on
        // the single route searched first.
        assertEquals(listOf("2026-12-10 2", "2026-12-09 1", "2026-12-08 1"), list.texts(R.id.dateTV, R.id.rideCountTV))
    }

    @Test
    fun theBookingDashboardListsARoutesBookingsAndCallsBothSides() {
        useBackend(RAVI)
        val a = start(BookingDashboardActivity::class.java).get()
        val regions = a.findViewById<Spinner>(R.id.spinnerRegion)
        val routes = a.findViewById<Spinner>(R.id.spinnerRoute)
        val refresh = a.findViewById<View>(R.id.refreshBtn)
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { regions.count == 4 }
        regions.pick(1) // Noida, and its first route Sector 18 - Botanical Garden
        // The route shown on the spinner, once laid out, has been selected.
        waitUntil { (routes.selectedView as TextView?)?.text == "Sector 18 - Botanical Garden" && refresh.isShown }
        refresh.performClick()
        waitUntil { list.isShown && list.adapter!!.itemCount == 8 }
        // The first row has no vehicle yet, so its VBN reads NA. substringAfter drops the label in
        // front of the state.
        assertEquals("CRN200009 NA Searching", list.row(0).let { "${it.text(R.id.tvCrn)} ${it.text(R.id.tvVBN)} ${it.text(R.id.tvState).substringAfter(": ")}" })
        val booking = list.row(1)
        assertEquals(listOf("CRN200007", "DL1RA1002", "2026-12-10 09:05:00", "₹ 10", "1 Seat"),
            booking.texts(R.id.tvCrn, R.id.tvVBN, R.id.tvDateAndTime, R.id.tvFare, R.id.tvNoOfSeats))
        booking.findViewById<View>(R.id.btnCallDriver).performClick()
        // dialled also asserts an ACTION_DIAL intent, while the rider call below is read with
        // nextStarted alone.
        assertEquals("tel:9811000002", dialled())
        booking.findViewById<View>(R.id.btnCallRider).performClick()
        assertEquals("tel:9900000003", nextStarted()!!.dataString)

        // Refresh locks for 5 s.
        assertFalse(refresh.isShown)
        assertTrue(a.findViewById<View>(R.id.timerTV).isShown)
        // Six seconds of looper time pass the five-second refresh lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(refresh.isShown)

        // Another region with the route spinner left on its second entry: refresh lists the route
        // that the spinner shows there, not the old region's route.
        routes.pick(1)
        // The route spinner was moved to its second entry before this region change. The refresh
        // therefore has to follow the new region's route, not that stale pick.
        regions.pick(2) // Gurugram
        waitUntil { (routes.selectedView as TextView?)?.text == "Sikanderpur - Cyber City" && refresh.isShown }
        refresh.performClick()
        waitUntil { list.isShown && list.adapter!!.itemCount == 1 }
        assertEquals("CRN200008", list.row(0).text(R.id.tvCrn))
    }

    @Test
    fun bookingAcceptancePagesARegionByTenOrShowsOneVehicle() {
        useBackend(RAVI)
        val a = start(BookingAcceptanceActivity::class.java).get()
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        a.pickRegion(1) // Gurugram: 12 vehicles
        a.pickDate(R.id.tvSelectDate)
        a.findViewById<View>(R.id.searchBtn).performClick()
        // The first page holds ten of the region's twelve vehicles.
        waitUntil { list.adapter!!.itemCount == 10 }
        // Row text is vehicle, bookings, and accepted count with its share, so one accepted of two
        // bookings reads 1(50%).
        assertEquals("HR26AB2001 2 1(50%)", list.row(0).texts(R.id.tvVBN, R.id.tvTotalBookings, R.id.tvAcceptedPercentage).joinToString(" "))
        // A page that the server refuses is asked for again on the next scroll.
        var replies = 0
        // observeForever delivers a value already held at once, so the first page counts as one
        // reply and replies == 2 marks the reply to the refused page.
        ViewModelProvider(a)[BookingViewModel::class.java].bookingAcceptanceResponse.observeForever { replies++ }
        val gurugram = backend.data().getAsJsonArray("regions")[1].asJsonObject
        // Giving the region another id in the backend data makes the next page request fail. The
        // finally block restores id 2 so the retry and later tests see the seed.
        gurugram.addProperty("id", 99)
        try {
            list.scrollToPosition(9)
            waitUntil { replies == 2 }
        } finally {
            gurugram.addProperty("id", 2)
        }
        // The refused page adds no rows.
        assertEquals(10, list.adapter!!.itemCount)
        // Scrolling away, settling and scrolling back to the end asks for the page again, and 10
        // plus the remaining 2 gives 12.
        list.scrollToPosition(0)
        settle()
        list.scrollToPosition(9)
        waitUntil { list.adapter!!.itemCount == 12 }
        assertEquals("HR26AB2012", list.row(11).text(R.id.tvVBN))

        a.findViewById<EditText>(R.id.vbnET).setText("HR26AB2003")
        a.findViewById<View>(R.id.searchBtn).performClick()
        waitUntil { list.adapter!!.itemCount == 1 }
        assertEquals("HR26AB2003 1 1(100%)", list.row(0).texts(R.id.tvVBN, R.id.tvTotalBookings, R.id.tvAcceptedPercentage).joinToString(" "))
        // Tapping the vehicle row opens the dialler with the number asserted below.
        list.row(0).performClick()
        assertEquals("tel:9811000007", dialled())
    }

    @Test
    fun errorsAnUnknownCrnASearchWithoutRidesAndTheLastPage() {
        useBackend(RAVI)
        val search = start(SearchRideActivity::class.java).get()
        search.findViewById<EditText>(R.id.etCrnNumber).setText("CRN999999")
        search.findViewById<View>(R.id.btnGo).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "No ride found for CRN CRN999999" }
        assertFalse(search.findViewById<View>(R.id.clRideDetails).isShown)

        val dashboard = start(DashboardActivity::class.java).get()
        val regions = dashboard.findViewById<Spinner>(R.id.spinnerRegion)
        waitUntil { regions.count == 4 && dashboard.findViewById<Spinner>(R.id.spinnerRideMode).count == 2 }
        regions.pick(3) // Dwarka: no Private rides
        // This region has a single route, which the spinner selects without a pick.
        waitUntil { dashboard.findViewById<Spinner>(R.id.spinnerRoute).let { it.count == 1 && it.selectedItem == "Dwarka Sector 21 - Dwarka Mor" } }
        dashboard.findViewById<Spinner>(R.id.spinnerRideMode).pick(1)
        dashboard.findViewById<View>(R.id.searchBtn).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == dashboard.getString(R.string.no_rides_available) }
        // An empty result leaves the list empty and starts no lock, so Search stays visible.
        assertEquals(0, dashboard.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        assertTrue(dashboard.findViewById<View>(R.id.searchBtn).isShown)

        // Noida's 5 vehicles make a short first page: scrolling to its end asks for no more.
        val acceptance = start(BookingAcceptanceActivity::class.java).get()
        val list = acceptance.findViewById<RecyclerView>(R.id.recyclerView)
        acceptance.pickRegion(0)
        acceptance.pickDate(R.id.tvSelectDate)
        var replies = 0
        ViewModelProvider(acceptance)[BookingViewModel::class.java].bookingAcceptanceResponse.observeForever { replies++ }
        acceptance.findViewById<View>(R.id.searchBtn).performClick()
        waitUntil { list.adapter!!.itemCount == 5 }
        // Scrolling to the last of five rows is where a next page would be asked for, and settle
        // gives any such request time to answer.
        list.row(4)
        settle()
        // A first page shorter than ten is treated as the last, so only the search's own reply
        // arrives and the list stays at five.
        assertEquals(1, replies)
        assertEquals(5, list.adapter!!.itemCount)
    }
}

/** Helpers shared by these tests and the fleet tests. */
internal object RideFleetUi {
    /**
     * The account each test in this class passes to useBackend.
     */
    const val RAVI = "ravi.kumar@weldaria.test"

    fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun android.app.Activity.texts(vararg ids: Int) = ids.map { text(it) }
    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun View.texts(vararg ids: Int) = ids.map { text(it) }

    /** The number the app last opened the dialler with. */
    fun dialled(): String? = nextStarted()!!.also { assertEquals(Intent.ACTION_DIAL, it.action) }.dataString

    /** Selects a spinner entry and lets its listener run. */
    fun Spinner.pick(position: Int) {
        setSelection(position)
        waitUntil { selectedItemPosition == position }
    }

    /** The row view at an adapter position, scrolled into view. */
    fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        // The holder exists only after a layout pass following the scroll, hence the wait before
        // the !!.
        waitUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Each row's texts of the given views, joined by spaces. */
    fun RecyclerView.texts(vararg ids: Int) = (0 until adapter!!.itemCount).map { row(it).texts(*ids).joinToString(" ") }

    /** Opens the region bottom sheet (tvSelectRegion) once the regions are in, and taps a row. */
    fun android.app.Activity.pickRegion(index: Int, opener: Int = R.id.tvSelectRegion) {
        // The click repeats on each pass because the sheet may open only once regions have loaded.
        // The wait ends when a dialog is showing.
        waitUntil {
            findViewById<View>(opener).performClick()
            ShadowDialog.getLatestDialog()?.isShowing == true
        }
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView).row(index).findViewById<View>(R.id.textView).performClick()
    }

    /** Picks 2026-12-10, the seed's busiest day, in the date dialog that the view opens. */
    fun android.app.Activity.pickDate(opener: Int) {
        findViewById<View>(opener).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Months count from zero, so 11 is December.
        dialog.updateDate(2026, 11, 10)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets any reply still on its way arrive. */
    fun settle() = repeat(40) {
        // Forty rounds of draining the main looper with 10 ms sleeps give replies on other threads
        // at least 400 ms to land and be handled.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
