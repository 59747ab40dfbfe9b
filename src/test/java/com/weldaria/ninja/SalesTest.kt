/*
 * Robolectric tests of selling a ride pass and a ticket through the real screens against the test
 * backend. orderPass picks a region and the sheet's first pass, requests an OTP for the mobile
 * number, and returns once the backend has recorded a new pass order. Tests then type the OTP the
 * backend issued. Ticket tests pick metro and stands through the spinners, follow the quote intent
 * into the confirm screen, and compare what it shows with the ticket the backend stored.
 */
package com.weldaria.ninja

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.weldaria.ninja.TestSupport.backend
import com.weldaria.ninja.TestSupport.nextStarted
import com.weldaria.ninja.TestSupport.start
import com.weldaria.ninja.TestSupport.useBackend
import com.weldaria.ninja.TestSupport.waitUntil
import com.weldaria.ninja.activity.PassPaymentActivity
import com.weldaria.ninja.activity.SellOyePassActivity
import com.weldaria.ninja.activity.SellTicketActivity
import com.weldaria.ninja.activity.SellTicketConfirmActivity
import com.weldaria.ninja.model.TicketResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Selling a ride pass and a ticket through the real screens and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SalesTest {

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * The wait after setSelection gives the selection listener its turn before the next step.
     */
    private fun Activity.pick(id: Int, position: Int) {
        findViewById<Spinner>(id).setSelection(position)
        waitUntil { true }
    }

    /** Opens the pass sheet for region [region] (0 = All), picks the first pass and orders it for [mobile]. */
    private fun orderPass(region: Int, mobile: String): SellOyePassActivity {
        val screen = start(SellOyePassActivity::class.java).get()
        // Four regions in the spinner mark that the region list has loaded.
        waitUntil { screen.findViewById<Spinner>(ViewIds.spinnerRegion).count == 4 }
        screen.pick(ViewIds.spinnerRegion, region)
        screen.click(ViewIds.choosePassBtn)
        val list = screen.findViewById<RecyclerView>(ViewIds.recyclerViewPassList)
        waitUntil { list.childCount > 0 }
        // The pass sheet is expected to open half expanded.
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED,
            BottomSheetBehavior.from(screen.findViewById<NestedScrollView>(ViewIds.nestedScrollView)).state)
        list.getChildAt(0).findViewById<View>(ViewIds.parentLayout).performClick()
        // The chosen pass, the first listed for the region, appears on the button with its price.
        assertEquals("30 Ride Pass - ₹ 500", screen.findViewById<TextView>(ViewIds.choosePassBtn).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(ViewIds.customerInfoViewGroup).visibility)
        // The same JsonArray is re-read inside the wait, and it gains an entry once the backend
        // records the order for this number.
        val orders = backend.data().getAsJsonArray("passOrders")
        val before = orders.size()
        screen.type(ViewIds.etEnterMobileNo, mobile)
        screen.click(ViewIds.getOtpBtn)
        waitUntil { orders.size() == before + 1 }
        return screen
    }

    @Test
    fun aPassIsOrderedVerifiedAndBilled() {
        useBackend("ravi.kumar@weldaria.test")
        val screen = orderPass(1, "9900000002")
        // The id of the order just placed, compared later with the bill.
        val orderId = backend.data().getAsJsonArray("passOrders").last().asJsonObject["orderId"].asString
        screen.type(ViewIds.otpEt, backend.lastOtp("9900000002"))
        screen.click(ViewIds.verifyOtpBtn)
        var bill: Intent? = null
        waitUntil { bill = nextStarted(); bill != null }
        assertEquals(PassPaymentActivity::class.java.name, bill!!.component!!.className)

        val payment = start(PassPaymentActivity::class.java, bill).get()
        fun text(id: Int) = payment.findViewById<TextView>(id).text.toString()
        assertEquals("9900000002", text(ViewIds.customerMobileTv))
        // The price of 600 less the 100 discount gives the bill of 500, matching the price on the
        // pass button.
        assertEquals("₹ 600", text(ViewIds.tvPassPriceText))
        assertEquals("₹ 100", text(ViewIds.tvDiscountText))
        assertEquals("₹ 500", text(ViewIds.tvTotalBillText))
        assertEquals(orderId, text(ViewIds.tvOrderId))
        payment.click(ViewIds.btnShowOtp)
        // Show OTP asks for an OTP again, and the message naming the number marks that it was
        // sent.
        waitUntil { text(ViewIds.tvShowOtpMsg) == "OTP sent to 9900000002" }
    }

    @Test
    fun aTicketIsQuotedThenSoldWithItsOtp() {
        useBackend("ravi.kumar@weldaria.test")
        val screen = start(SellTicketActivity::class.java).get()
        // Four metros listed mark that the screen's first load is done.
        waitUntil { screen.findViewById<Spinner>(ViewIds.spinnerMetro).count == 4 }
        // Stands picked in one metro are dropped when another metro is chosen.
        screen.pick(ViewIds.spinnerMetro, 2)
        screen.pick(ViewIds.spinnerBoardingPt, 1)
        screen.pick(ViewIds.spinnerDestinationPt, 2)
        screen.pick(ViewIds.spinnerMetro, 1)        // Noida
        screen.type(ViewIds.etEnterMobileNo, "9900000001")
        screen.click(ViewIds.btnProceedPayment)
        // Proceeding with no stands set is refused with the select-all-fields toast, and no quote
        // opens.
        assertEquals(screen.getString(R.string.error_select_all_field), ShadowToast.getTextOfLatestToast())
        screen.pick(ViewIds.spinnerBoardingPt, 1)   // stand 1
        screen.pick(ViewIds.spinnerDestinationPt, 3) // stand 3, fare 20
        screen.type(ViewIds.etEnterMobileNo, "9900000001")
        screen.click(ViewIds.btnProceedPayment)
        var quote: Intent? = null
        waitUntil { quote = nextStarted(); quote != null }
        // The quote arrives as a TicketResponse extra named sellTicket, with its fields held as
        // strings.
        val ticket = quote!!.getParcelableExtra<TicketResponse>("sellTicket")!!
        assertEquals(listOf("1", "3", "20"), listOf(ticket.boarding, ticket.destination, ticket.total_bill))

        // The quote intent is handed to the confirm screen unchanged.
        val confirm = start(SellTicketConfirmActivity::class.java, quote).get()
        fun text(id: Int) = confirm.findViewById<TextView>(id).text.toString()
        // This screen writes the price without a space after the rupee sign.
        assertEquals("₹20", text(ViewIds.tvTicketPriceValue))
        confirm.click(ViewIds.btnSellTicket)
        // The ticket id fills in only after the sale reply, so the test waits for it.
        waitUntil { text(ViewIds.tvTicketIdValue).isNotEmpty() }
        val sold = backend.data().getAsJsonArray("tickets").last().asJsonObject
        assertEquals(sold["ticketId"].asString, text(ViewIds.tvTicketIdValue))
        assertEquals(sold["otp"].asString, text(ViewIds.tvTicketOtpValue))
        // The backend stores the stands as numbers, the same 1 and 3 the quote held as text.
        assertEquals(listOf(1, 3), listOf(sold["fromStop"].asInt, sold["toStop"].asInt))
        assertEquals(View.VISIBLE, confirm.findViewById<View>(ViewIds.viewTicketSummary).visibility)
        confirm.click(ViewIds.btnDone)
        // Done finishes the confirm screen.
        assertTrue(confirm.isFinishing)
    }

    @Test
    fun wrongPassOtpUnregisteredRiderAndSameStopsAreHandled() {
        useBackend("ravi.kumar@weldaria.test")
        // A wrong pass OTP shows the server's message and opens no bill.
        val pass = orderPass(0, "9900000003")
        // Any OTP other than the issued one will do: 111111 if the backend issued 000000,
        // otherwise 000000.
        pass.type(ViewIds.otpEt, if (backend.lastOtp("9900000003") == "000000") "111111" else "000000")
        pass.click(ViewIds.verifyOtpBtn)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Invalid OTP" }
        // A refused OTP opens no bill.
        assertNull(nextStarted())

        // An unregistered rider (code 3; a number no other test registers) is registered through
        // the dialog, which code 1 closes.
        val screen = start(SellTicketActivity::class.java).get()
        waitUntil { screen.findViewById<Spinner>(ViewIds.spinnerMetro).count == 4 }
        screen.pick(ViewIds.spinnerMetro, 1)
        screen.pick(ViewIds.spinnerBoardingPt, 1)
        screen.pick(ViewIds.spinnerDestinationPt, 2)
        screen.type(ViewIds.etEnterMobileNo, "9900000019")
        screen.click(ViewIds.btnProceedPayment)
        var dialog: Dialog? = null
        // The registration dialog is told apart from other dialogs by holding a Go button.
        waitUntil { dialog = ShadowDialog.getLatestDialog(); dialog?.findViewById<View>(ViewIds.btnGo) != null }
        dialog!!.findViewById<EditText>(ViewIds.etMobileNo).setText("9900000019")
        dialog!!.findViewById<View>(ViewIds.btnGo).performClick()
        waitUntil { backend.lastOtp("9900000019") != null }
        dialog!!.findViewById<EditText>(ViewIds.etEnterOTP).setText(backend.lastOtp("9900000019"))
        dialog!!.findViewById<View>(ViewIds.btnSubmit).performClick()
        waitUntil { !dialog!!.isShowing }
        // The toast confirms the registration once the dialog has closed.
        assertEquals("Rider registered", ShadowToast.getTextOfLatestToast())

        // A destination equal to the boarding stand is alerted and refused; a new boarding pick
        // that differs from it is taken.
        screen.pick(ViewIds.spinnerDestinationPt, 1)
        assertEquals(screen.getString(R.string.error_boarding_destination),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // With the destination refused, Proceed asks again for all fields.
        screen.click(ViewIds.btnProceedPayment)
        assertEquals(screen.getString(R.string.error_select_all_field), ShadowToast.getTextOfLatestToast())
        screen.pick(ViewIds.spinnerBoardingPt, 3)
        screen.click(ViewIds.btnProceedPayment)
        var quote: Intent? = null
        waitUntil { quote = nextStarted(); quote != null }
        val ticket = quote!!.getParcelableExtra<TicketResponse>("sellTicket")!!
        // The quote carries boarding 3 and destination 1. The refused destination pick stays on
        // its spinner and is used once boarding differs from it.
        assertEquals(listOf("3", "1", "9900000019"), listOf(ticket.boarding, ticket.destination, ticket.mobile))
        // The something-wrong layout stays hidden once the quote has gone through.
        assertFalse(screen.findViewById<View>(ViewIds.layoutSomethingWrong).visibility == View.VISIBLE)
    }
}
