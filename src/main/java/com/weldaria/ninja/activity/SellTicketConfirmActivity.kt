/*
 * Shows a ticket passed in through the intent for confirmation, sells it through
 * SellTicketViewModel, and then shows the sold ticket. onCreate binds the passed ticket without
 * OTP details and registers observers before any sale can start. A successful response rebinds the
 * screen with OTP and ticket id, and swaps the sell button for a done button. Failures show a
 * toast, and some also show an error layout that the try-again button only hides.
 */
package com.weldaria.ninja.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.model.TicketResponse
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.viewmodel.SellTicketViewModel

/**
 * The ticket field has to be set from the intent extra before the sell button is pressed, because
 * the click handler reads it.
 */
class SellTicketConfirmActivity : AppCompatActivity() {
    /**
     * Obtained in onCreate before observeViewModel runs, since the observers read this property.
     */
    private lateinit var sellTicketViewModel: SellTicketViewModel
    private lateinit var ticketResponse: TicketResponse

    /**
     * Must run before a sale can be started so that the first response emitted by the view model
     * is seen.
     */
    private fun observeViewModel() {

        // Any emitted value shows the error layout; the value itself is not read.
        sellTicketViewModel.errorCode.observe(this, Observer {
            setSomethingWrongVisible(true)
        })

        sellTicketViewModel.ticketLiveData.observe(this, Observer {
            // A true status means the sale succeeded, so the returned ticket replaces the preview
            // and the OTP section is shown.
            if (it.status) {
                bindTicket(it, true)
                supportActionBar?.setTitle(R.string.ticket_details)
                // The close icon only changes the look of the up button; onOptionsItemSelected
                // still finishes the activity for it.
                supportActionBar?.setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel)
            } else {
                // Codes 2 and 3 only show the message, while code 4 and any other code also show
                // the error layout.
                when(it.code){

                    2->{
                        AppUtils.showToast(this, it.message)
                    }

                    3->{
                        AppUtils.showToast(this, it.message)
                    }

                    4->{
                        setSomethingWrongVisible(true)
                        AppUtils.showToast(this, it.message)
                    }
                    else->{
                        setSomethingWrongVisible(true)
                        AppUtils.showToast(this, it.message)
                    }
                }


            }
        })
    }


    /**
     * Always fills the price, discount, total and mobile fields; the other fields change only when
     * showOtp is true, so a false call leaves them as the layout defines them.
     */
    private fun bindTicket(ticketResponse:TicketResponse,showOtp:Boolean) {
        findViewById<TextView>(ViewIds.tvTicketPriceValue).text =
            getString(R.string.rs) + ticketResponse.ticket_price

        findViewById<TextView>(ViewIds.tvDiscountValue).text =
            getString(R.string.rs) + ticketResponse.discount

        findViewById<TextView>(ViewIds.tvTotalBillValue).text =
            getString(R.string.rs) + ticketResponse.total_bill

        findViewById<TextView>(ViewIds.tvMobileNumberValue).text =
            ticketResponse.mobile

        // Once shown, these views are never hidden again here, so a later call with false keeps
        // them visible.
        if (showOtp) {
            findViewById<LinearLayout>(ViewIds.viewOtpOutline).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.tvTicketOtpValue).apply {
                visibility = View.VISIBLE
            }

            findViewById<TextView>(ViewIds.tvTicketOtpValue).text =
                ticketResponse.ticket_otp


            findViewById<TextView>(ViewIds.tvTicketId).visibility =
                View.VISIBLE


            findViewById<TextView>(ViewIds.tvTicketIdValue).visibility =
                View.VISIBLE


            findViewById<TextView>(ViewIds.tvTicketIdValue).text =
                ticketResponse.ticket_id

            findViewById<View>(ViewIds.viewTicketSummary).visibility =
                View.VISIBLE


            // Hiding the sell button stops a second sale of the same ticket, and done just closes
            // the screen.
            findViewById<Button>(ViewIds.btnSellTicket).visibility = View.GONE

            findViewById<Button>(ViewIds.btnDone).visibility = View.VISIBLE
            findViewById<Button>(ViewIds.btnDone).setOnClickListener { finish() }

        }
    }

    /**
     * Toggles between VISIBLE and GONE, so a hidden layout takes no space.
     */
    private fun setSomethingWrongVisible(visible: Boolean) {
        if (visible)
            findViewById<View>(ViewIds.layoutSomethingWrong).visibility =
                View.VISIBLE
        else
            findViewById<View>(ViewIds.layoutSomethingWrong).visibility =
                View.GONE
    }


    /**
     * Order matters: the toolbar must be set before supportActionBar is used, and the view model
     * before observeViewModel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sell_ticket_confirm)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbarSellTicketConfrm))
        supportActionBar?.setTitle(R.string.oye_ticket_confirm)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_ios_24px)

        // A provider scoped to this activity returns the same view model instance after a
        // configuration change.
        sellTicketViewModel = ViewModelProvider(this).get(SellTicketViewModel::class.java)

        observeViewModel()
        // Try again only hides the error layout and starts no new request.
        findViewById<View>(ViewIds.layoutSomethingWrong).findViewById<Button>(ViewIds.btnTryAgain).setOnClickListener {
            setSomethingWrongVisible(false)
        }

        findViewById<Button>(ViewIds.btnSellTicket).setOnClickListener {

            // Route and ticket count are fixed at 1; boarding, destination and mobile must be non-null
            // in the passed ticket or the non-null assertions throw, and a non-numeric boarding or
            // destination makes toInt() throw.
            sellTicketViewModel.sellTicket(
                true,
                routeId = 1,
                count = 1,
                boardingId = ticketResponse.boarding!!.toInt(),
                destinationId = ticketResponse.destination!!.toInt(),
                mobileNumber = ticketResponse.mobile!!
            )

        }

        // If the extra is missing, the ticket field stays uninitialized and nothing is bound.
        if (intent?.extras?.get("sellTicket") != null) {
            ticketResponse = intent?.extras?.get("sellTicket") as TicketResponse
            bindTicket(ticketResponse,false)
        }


    }


    /**
     * Returns true for every item, so all menu selections count as handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return true
    }
}
