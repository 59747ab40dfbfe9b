/*
 * Looks up one ride by the CRN typed into the field and shows its fare, payment split, driver,
 * vehicle and route. The Go and Retry buttons ask BookingViewModel to fetch by that CRN. The
 * answer comes back through two LiveData observers registered once in onCreate, one for errors and
 * one for the ride response. A successful response is bound into the views by bindRideDetails,
 * which also wires a button that opens a dialog for picking an issue and sending a support email
 * about that CRN. showErrorState owns the shared error layout that both buttons and the error
 * observer toggle.
 */
package com.weldaria.ninja.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.weldaria.ninja.R
import com.weldaria.ninja.model.RideDetailsResponse
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.viewmodel.BookingViewModel
import kotlinx.android.synthetic.main.activity_search_ride.*

class SearchRideActivity : AppCompatActivity() {

    // Obtained through ViewModelProvider, so it is scoped to this activity and the same instance
    // survives configuration changes. It must be assigned before observeViewModel runs, since
    // reading an unset lateinit throws.
    private lateinit var homeViewModel: BookingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_ride)
        // The title is set on the toolbar before setSupportActionBar, and supportActionBar is only
        // non-null after that call, which the !! below relies on.
        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.search_ride_history)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        homeViewModel = ViewModelProvider(this).get(BookingViewModel::class.java)

        findViewById<Button>(R.id.btnGo).setOnClickListener {
            // A blank or whitespace-only CRN stops here with a toast and sends no request.
            if (etCrnNumber.text.isNullOrBlank()) {
                AppUtils.showToast(this, "Please Enter CRN")
            } else {
                // An earlier error is hidden, as Retry does.
                showErrorState(null, false, true)
                homeViewModel.fetchByCrn(etCrnNumber.text.toString())
                progressBar.isVisible = true
            }
        }

        // Retry re-sends whatever CRN text is currently in the field.
        layoutSomethingWrong.findViewById<Button>(R.id.btnTryAgain).setOnClickListener {
            showErrorState(null, false, true)
            homeViewModel.fetchByCrn(etCrnNumber.text.toString())
        }

        observeViewModel()
    }

    private fun observeViewModel() {
        // Any emitted error code, whatever its value, stops the spinner and shows the generic
        // error with Retry enabled.
        homeViewModel.errorCode.observe(this, Observer {
            progressBar.isVisible = false
            showErrorState(null, true, true)
        })
        homeViewModel.crnResponse.observe(this, Observer {
            // The response is expected to be non-null. A false status hides any previously shown
            // ride and shows the server's message instead.
            if (it!!.status) {
                clRideDetails.isVisible = true
                bindRideDetails(it)
            } else {
                clRideDetails.isVisible = false
                AppUtils.showMessage(this, it.message)
            }
            // The keyboard and the spinner are cleared for both outcomes.
            AppUtils.hideKeyboard(this)
            progressBar.isVisible = false
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return false
    }

    private fun bindRideDetails(ride: RideDetailsResponse) {

        when {
            // Subscription takes precedence over a coupon.
            ride.subscription_used -> {
                tvSubscriptionApplied.text = getString(R.string.subscription_applied)
                tvSubscriptionCode.text = ride.subscription_code
                tvSubscriptionCode.isVisible = true
                tvSubscriptionApplied.isVisible = true
            }
            // A coupon of "NA" in any letter case means there is none. For example,
            // subscription_used false with coupon "na" falls to else and hides both labels, while
            // "SAVE10" shows the coupon label with that code.
            !ride.coupon.equals("NA", true) -> {
                tvSubscriptionApplied.text = getString(R.string.coupon_applied)
                tvSubscriptionCode.text = ride.coupon
                tvSubscriptionCode.isVisible = true
                tvSubscriptionApplied.isVisible = true
            }
            else -> {
                tvSubscriptionCode.isVisible = false
                tvSubscriptionApplied.isVisible = false
            }
        }

        tvActualFare.text = getString(R.string.rs) + " " + ride.actual_fare
        // Joins labels and values into one line shaped as "<crn label> : crn | <distance label> :
        // distance | <time label> : travel_time".
        tvRideCrnTimeDistance.text = getString(R.string.crn) + " : " + ride.crn + " | " + getString(R.string.distance) + " : " + ride.distance + " | " + getString(
                R.string.time
        ) + " : " + ride.travel_time
        // Other states leave the status text unchanged
        when (ride.state) {
            // toUpperCase uses the device's default locale.
            1 -> tvRideDetailValue.text = getString(R.string.active).toUpperCase()
            2 -> tvRideDetailValue.text = getString(R.string.completed).toUpperCase()
            3 -> tvRideDetailValue.text = getString(R.string.cancelled).toUpperCase()
            4 -> tvRideDetailValue.text = getString(R.string.fraud).toUpperCase()
        }
        tvTripFare.text = getString(R.string.rs) + " " + ride.fare
        tvRideDate.text = ride.start_date
        // Resolves to card_name itself, since let ignores the isNotEmpty result; only a null name
        // becomes an empty string.
        tvCardName_ride_details.text = ride.card_name?.isNotEmpty().let { ride.card_name } ?: ""
        tvCardIndentifier_ride_details.text = ride.card_identifier
        tvStartlocationRideDetails.text = ride.start_address
        tvStartTimeRideDetails.text = ride.start_time
        tvEndlocRideDetails.text = ride.end_address
        tvEndTimeRideDetails.text = ride.end_time
        tvDiscountAmount.text = getString(R.string.rs) + " " + ride.discount
        // The total bill shows the same actual_fare as tvActualFare, not total_fare.
        tvTotalBillAmount.text = getString(R.string.rs) + " " + ride.actual_fare
        tvOyeMoneyPlusValue.text = getString(R.string.rs) + " " + ride.oye_money_plus
        tvOyeMoneyValue.text = getString(R.string.rs) + " " + ride.oye_money
        tvCashAmount.text = getString(R.string.rs) + " " + ride.cash
        tvPaytmAmount.text = getString(R.string.rs) + " " + ride.paytm
        tvDriverName.text = ride.driver_name
        tvDriverMobileNo.text = ride.driver_mobno
        tvVehicleBrandingNo.text = ride.vehicle_brandno
        tvVehicleChasisNo.text = ride.vehicle_chassisno
        tvOwnerName.text = ride.owner_name
        tvOwnerMobileNo.text = ride.owner_mobno
        tvAccessFeeValue.text = getString(R.string.rs) + " " + ride.access_fee
        tvVehicleTypeValue.text = ride.transport_type
        tvNoOfSeatsValue.text = ride.seat
        tvTotalFareValue.text = getString(R.string.rs) + " " + ride.total_fare
        tvRideViaValue.text = ride.ride_via

        // This listener is set on every bind and replaces the previous one, so the dialog always
        // reports the CRN of the ride shown last. Each click builds a fresh dialog.
        findViewById<Button>(R.id.btnRaiseTicket).setOnClickListener {
            val dialog = AppCompatDialog(this)
            dialog.setContentView(R.layout.dialog_issue_category)
            val window = dialog.window!!
            // Applied after setContentView so the dialog spans the screen width and wraps its
            // content height.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            dialog.findViewById<ImageView>(R.id.actionClose)!!.setOnClickListener(DismissDialogListener(dialog))

            dialog.findViewById<Button>(R.id.btnShare)!!.setOnClickListener {
                // With no option chosen this is -1, RadioGroup's value for no selection, which
                // matches no branch, so nothing is sent.
                val radioButtonID: Int = dialog.findViewById<RadioGroup>(R.id.rgIssues)!!.checkedRadioButtonId
                when (radioButtonID) {
                    dialog.findViewById<RadioButton>(R.id.rbDriverUnproffessionalIssue)!!.id -> {
                        // Each option passes AppUtils.sendEmail a subject ending in " | CRN - "
                        // plus the ride's CRN, with an empty body.
                        AppUtils.sendEmail(this, "support@company.example", "My driver was unprofessional | CRN - " + ride.crn, "")
                    }
                    dialog.findViewById<RadioButton>(R.id.rbExtraCashIssue)!!.id -> {
                        AppUtils.sendEmail(
                                this, "support@company.example", "I paid extra cash to my driver in addition to paytm payment | CRN - " + ride.crn, ""
                        )
                    }
                    dialog.findViewById<RadioButton>(R.id.rbRideIssue)!!.id -> {
                        AppUtils.sendEmail(this, "support@company.example", "Ride not consumed from pass | CRN - " + ride.crn, "")
                    }
                    dialog.findViewById<RadioButton>(R.id.rbOthers)!!.id -> {
                        AppUtils.sendEmail(this, "support@company.example", "Others | CRN - " + ride.crn, "")
                    }
                }
            }

            if (dialog.isShowing) {
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    // Each call in this file passes a null message, so the text always falls back to
    // something_went_wrong. The visible and retry flags separately toggle the layout and its Try
    // Again button.
    private fun showErrorState(message: String?, visible: Boolean, retry: Boolean) {
        if (visible) {
            layoutSomethingWrong.visibility = View.VISIBLE
        } else {
            layoutSomethingWrong.visibility = View.GONE
        }
        if (message != null) {
            layoutSomethingWrong.findViewById<TextView>(R.id.tvMessage).text = message
        } else {
            layoutSomethingWrong.findViewById<TextView>(R.id.tvMessage).text = getString(R.string.something_went_wrong)

        }
        if (!retry) {
            layoutSomethingWrong.findViewById<Button>(R.id.btnTryAgain).visibility = View.GONE
        } else {
            layoutSomethingWrong.findViewById<Button>(R.id.btnTryAgain).visibility = View.VISIBLE
        }
    }
}
