/*
 * Robolectric tests of a rider wallet top-up and of the Money Plus and pass earnings dashboards,
 * run through the real screens against the test backend. identify requests an OTP for a number and
 * types the one the backend last issued. started waits for the intent the app launches next, which
 * the test then starts itself, so each screen is checked before the next is opened. pickDate waits
 * for a dashboard's first reply through its view model, chooses a December 2026 day and reads each
 * row back as text.
 */
package com.weldaria.ninja

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.weldaria.ninja.TestSupport.backend
import com.weldaria.ninja.TestSupport.nextStarted
import com.weldaria.ninja.TestSupport.start
import com.weldaria.ninja.TestSupport.useBackend
import com.weldaria.ninja.TestSupport.waitUntil
import com.weldaria.ninja.activity.AddOyeMoneyPlusActivity
import com.weldaria.ninja.activity.AddOyeMoneyPlusRegistration
import com.weldaria.ninja.activity.OyeMoneyPlusDashboardActivity
import com.weldaria.ninja.activity.OyeMoneyPlusTxnDetailActivity
import com.weldaria.ninja.activity.PassDashboardActivity
import com.weldaria.ninja.viewmodel.BookingViewModel
import com.weldaria.ninja.viewmodel.RideViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** The Money Plus top-up and the two earnings dashboards, through the real screens. */
@RunWith(RobolectricTestRunner::class)
class MoneyPlusTest {

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Each call takes one intent from nextStarted, so two calls wait for two separate launches.
     */
    private fun started(): Intent {
        var intent: Intent? = null
        waitUntil { intent = nextStarted(); intent != null }
        return intent!!
    }

    /** Asks for the rider's OTP on the registration screen and types it (or, if [wrong], another). */
    private fun identify(mobile: String, wrong: Boolean = false): AddOyeMoneyPlusRegistration {
        val screen = start(AddOyeMoneyPlusRegistration::class.java).get()
        screen.type(ViewIds.etEnterMobileNo, mobile)
        screen.click(ViewIds.btnGetOtp)
        // The OTP section turning visible marks that the request has gone through and the backend
        // holds an OTP for this number.
        waitUntil { screen.findViewById<View>(ViewIds.clVerifyOtp).visibility == View.VISIBLE }
        assertEquals("OTP sent to $mobile", screen.text(ViewIds.tvOtpHasBeenSentText))
        val otp = backend.lastOtp(mobile).toInt()
        // The modulo keeps a wrong code six digits long. An issued 999999 becomes 000000 when
        // wrong, and an issued 42 is typed as 000042 when right or 000043 when wrong.
        screen.type(ViewIds.etVerifyOtp, "%06d".format(if (wrong) (otp + 1) % 1000000 else otp))
        screen.click(ViewIds.btnVerifyOtp)
        return screen
    }

    /**
     * Once the screen's first fetch (today) has answered, picks [day] December 2026 in its date
     * picker and returns the rows shown for it.
     */
    private fun pickDate(screen: ComponentActivity, day: Int, rows: Int): List<String> {
        // ViewModelProvider on the activity returns the instances the screen itself uses, so the
        // test reads the same LiveData the screen fills.
        val provider = ViewModelProvider(screen)
        waitUntil {
            if (screen is PassDashboardActivity) provider[BookingViewModel::class.java].passEarningsResponse.value != null
            else provider[RideViewModel::class.java].dateResponse.value != null
        }
        screen.click(ViewIds.btnDate)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog counts months from zero, so 11 is December.
        picker.updateDate(2026, 11, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val list = screen.findViewById<RecyclerView>(ViewIds.recyclerView)
        // With no rows expected, success means the no-data toast and a hidden list, and no rows
        // are read.
        if (rows == 0) {
            waitUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.no_data_available) }
            assertEquals(View.GONE, list.visibility)
            return emptyList()
        }
        waitUntil { list.visibility == View.VISIBLE && list.childCount == rows }
        return (0 until rows).map { i ->
            val row = list.getChildAt(i)
            // Each row becomes its id, count and amount joined by spaces, such as "EMP101 2 ₹
            // 500".
            listOf(ViewIds.tvNinjaId, ViewIds.tvPassSold, ViewIds.tvCashCollected)
                .joinToString(" ") { row.findViewById<TextView>(it).text }
        }
    }

    @Test
    fun aRiderIsIdentifiedToppedUpAndTheTransactionShown() {
        useBackend("ravi.kumar@weldaria.test")
        identify("9900000002")
        val topUp = started()
        assertEquals("R1002", topUp.getStringExtra("RIDER_ID"))
        // This is the second rider in the backend data. Its balance is read before the top-up so
        // the final message can be checked as balance + 150.
        val rider = backend.data().getAsJsonArray("riders")[1].asJsonObject
        val balance = rider["balance"].asInt

        val wallet = start(AddOyeMoneyPlusActivity::class.java, topUp).get()
        waitUntil { wallet.findViewById<View>(ViewIds.llOyeMoneyBalance).visibility == View.VISIBLE }
        assertEquals("₹ $balance", wallet.text(ViewIds.tvBalanceAmount))
        assertEquals(2, wallet.findViewById<RecyclerView>(ViewIds.rvCurrentOffers).adapter!!.itemCount)
        // The chips add up to at most 500: +100, +500 (refused, 600), +50.
        for (chip in listOf(ViewIds.tvAdd100Rupees, ViewIds.tvAdd500Rupees, ViewIds.tvAdd50Rupees)) wallet.click(chip)
        assertEquals("150", wallet.text(ViewIds.etEnterWalletAmount))
        wallet.click(ViewIds.btnAddMoney)

        val detail = start(OyeMoneyPlusTxnDetailActivity::class.java, started()).get()
        val txn = backend.data().getAsJsonArray("walletTopups").last().asJsonObject
        // The last recorded top-up must belong to R1002 and carry the 150 set by the chips.
        assertEquals(listOf("R1002", 150), listOf(txn["riderId"].asString, txn["amount"].asInt))
        assertEquals(txn["txnId"].asString, detail.text(ViewIds.tvOrderId))
        assertEquals("₹ 150", detail.text(ViewIds.tvPaymentDetails))
        // The payment message fills in only after the wallet reply arrives, so the test waits for
        // text before comparing it.
        waitUntil { detail.text(ViewIds.tvPaytmTextMsg).isNotEmpty() }
        assertEquals("SUCCESS | Balance: ₹ ${balance + 150}", detail.text(ViewIds.tvPaytmTextMsg))
    }

    @Test
    fun theMoneyPlusDashboardShowsTopUpsPerEmployee() {
        useBackend("ravi.kumar@weldaria.test")
        val screen = start(OyeMoneyPlusDashboardActivity::class.java).get()
        assertEquals(listOf("EMP101 2 ₹ 500", "EMP102 1 ₹ 100"), pickDate(screen, 10, 2))

        // A locale with other digits still sends the date in ASCII digits.
        val locale = Locale.getDefault()
        // The finally block restores the old default locale so later tests do not inherit the
        // change.
        Locale.setDefault(Locale("ar"))
        try {
            val arabic = start(OyeMoneyPlusDashboardActivity::class.java).get()
            assertEquals(listOf("EMP101 2 ₹ 500", "EMP102 1 ₹ 100"), pickDate(arabic, 10, 2))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun thePassDashboardShowsPassSalesPerNinja() {
        useBackend("ravi.kumar@weldaria.test")
        val screen = start(PassDashboardActivity::class.java).get()
        assertEquals(listOf("EMP101 2 ₹ 700", "EMP102 1 ₹ 700"), pickDate(screen, 10, 2))
    }

    @Test
    fun wrongOtpSmallAmountAndEmptyDateAreReported() {
        useBackend("ravi.kumar@weldaria.test")
        identify("9900000003", wrong = true)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Invalid OTP" }
        // A refused OTP opens no further screen.
        assertNull(nextStarted())

        // The wallet is opened directly with a RIDER_ID extra, without identifying the rider
        // first.
        val wallet = start(AddOyeMoneyPlusActivity::class.java, Intent().putExtra("RIDER_ID", "R1003")).get()
        waitUntil { wallet.findViewById<View>(ViewIds.llOyeMoneyBalance).visibility == View.VISIBLE }
        val topUps = backend.data().getAsJsonArray("walletTopups").size()
        wallet.type(ViewIds.etEnterWalletAmount, "40")
        wallet.click(ViewIds.btnAddMoney)
        // The amount check runs at the click, so the toast is asserted without a wait.
        assertEquals("Please enter valid amount", ShadowToast.getTextOfLatestToast())
        waitUntil { true }
        // The top-up count is unchanged, so the amount of 40 was never recorded by the backend.
        assertEquals(topUps, backend.data().getAsJsonArray("walletTopups").size())
        assertNull(nextStarted())

        // Day 1 is expected to have no rows, so pickDate waits for the no-data toast instead of
        // reading rows.
        pickDate(start(OyeMoneyPlusDashboardActivity::class.java).get(), 1, 0)
    }
}
