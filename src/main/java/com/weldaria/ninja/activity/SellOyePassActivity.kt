/*
 * Runs a screen for selling a ride pass. The user picks a region in a spinner, loads that region's
 * passes into a bottom sheet, picks one, requests an OTP for a customer mobile number, then
 * submits the OTP. Regions come from BookingViewModel, and passes, orders and bills come from
 * SellPassViewModel. Each request shows the progress bar and each matching observer hides it
 * again. The fields regionId, passId and orderId carry each choice into the next request, so the
 * steps only make sense in that order. A successful bill response opens PassPaymentActivity with
 * the bill amounts and the order id.
 */
package com.weldaria.ninja.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.widget.ContentLoadingProgressBar
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.adapter.PassAdapter
import com.weldaria.ninja.callback.BiCallback
import com.weldaria.ninja.model.Region
import com.weldaria.ninja.model.SubscriptionResponse
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.viewmodel.BookingViewModel
import com.weldaria.ninja.viewmodel.SellPassViewModel

/**
 * PassAdapter receives this activity as its BiCallback, so a pass picked in the list comes back
 * through onResult.
 */
class SellOyePassActivity : AppCompatActivity(), BiCallback {

    private lateinit var homeViewModel: BookingViewModel
    private lateinit var sellOyePassViewModel: SellPassViewModel
    private lateinit var regionAdapter: ArrayAdapter<String>
    /**
     * Null means no region filter, which is the "All" entry of the spinner.
     */
    private var regionId: Int? = null
    /**
     * Zero means no pass chosen yet. It is reset on every region change and set from the picked
     * pass in onResult; getOtpBtn sends it unchanged to createOrder.
     */
    private var passId: Int = 0
    private var orderId: String? = null
    /**
     * This is assigned only by a successful regions response. Spinner positions above 0 exist only
     * after that, so the listener's regions[position - 1] never reads it earlier.
     */
    private lateinit var regions: ArrayList<Region>
    private lateinit var bottomSheet: BottomSheetBehavior<NestedScrollView>
    private lateinit var passListAdapter: PassAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sell_pass)
        val toolbar: Toolbar = findViewById(ViewIds.toolbar)
        toolbar.title = getString(R.string.sell_oye_pass)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Both groups start hidden. viewGroup appears once regions load successfully, and
        // customerInfoViewGroup appears once a pass is picked.
        findViewById<Group>(ViewIds.viewGroup).visibility = View.GONE
        findViewById<Group>(ViewIds.customerInfoViewGroup).visibility = View.GONE

        bottomSheet = BottomSheetBehavior.from(findViewById<NestedScrollView>(ViewIds.nestedScrollView))
        // The sheet stays hidden until a non-empty pass list arrives; picking a pass hides it
        // again.
        bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
        findViewById<RecyclerView>(ViewIds.recyclerViewPassList).layoutManager =
            LinearLayoutManager(this)
        passListAdapter = PassAdapter(this)
        findViewById<RecyclerView>(ViewIds.recyclerViewPassList).adapter = passListAdapter
        homeViewModel = ViewModelProvider(this).get(BookingViewModel::class.java)
        sellOyePassViewModel = ViewModelProvider(this).get(SellPassViewModel::class.java)
        observeViewModels()
        homeViewModel.fetchRegions()
        regionAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line)
        // Any region change throws away the pass choice, the button label and the typed OTP. This
        // keeps a pass from another region from being carried into createOrder.
        findViewById<Spinner>(ViewIds.spinnerRegion).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // position 0 is the "All" entry, the regions follow it
                    if (position == 0)
                        regionId = null
                    else
                        regionId = regions[position - 1].id!!
                    findViewById<Group>(ViewIds.customerInfoViewGroup).visibility = View.GONE
                    findViewById<Button>(ViewIds.choosePassBtn).text = getString(R.string.choose_pass)
                    findViewById<EditText>(ViewIds.otpEt).text.clear()
                    passId = 0
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        findViewById<Spinner>(ViewIds.spinnerRegion).adapter = regionAdapter
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return false
    }

    /**
     * The cast throws if obj is not a Subscription, and adapterType is ignored. For example,
     * max_rides 10 and sell_price 500 label the button "10 Ride Pass - " followed by the rupee
     * string and " 500".
     */
    override fun onResult(obj: Any, adapterType: Any) {
        val subscription = obj as SubscriptionResponse.Subscription // Pass details
        findViewById<Button>(ViewIds.choosePassBtn).text =
            (subscription.max_rides.toString() + " Ride Pass - " + getString(R.string.rs) + " " + subscription.sell_price)
        passId = subscription.id
        bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
        findViewById<Group>(ViewIds.customerInfoViewGroup).visibility = View.VISIBLE
    }

    private fun observeViewModels() {
        // A failed regions call only shows the generic error, so viewGroup stays hidden and no
        // region can be chosen.
        homeViewModel.errorCode.observe(this, {
            findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).hide()
            AppUtils.showError(this, getString(R.string.error_msg))
        })

        homeViewModel.regionsResponse.observe(this, { regionsResponse ->
            findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).hide()
            if (regionsResponse.status) {
                findViewById<Group>(ViewIds.viewGroup).visibility =
                    View.VISIBLE
                // A status-true response with null regions throws here.
                regions = regionsResponse.regions!!
                // "All" goes in before the region names so that adapter position 0 means no region
                // filter and position n means regions[n - 1]; a new emission replaces the old ones.
                regionAdapter.clear()
                regionAdapter.add("All")
                for (region in regionsResponse.regions!!) {
                    val city = region.name!!
                    regionAdapter.add(city)
                }
            } else {
                AppUtils.showError(this, getString(R.string.error_msg))
            }
        })

        // Pass, order and bill requests share this single error observer, so each failure shows
        // the same generic message.
        sellOyePassViewModel.errorCode.observe(this, {
            findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).hide()
            AppUtils.showError(this, getString(R.string.error_msg))
        })

        sellOyePassViewModel.subscriptionResponse.observe(this, { subscriptionsResponse ->
            findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).hide()
            if (subscriptionsResponse.status) {
                // With an empty list the sheet stays hidden, and the adapter keeps any passes it
                // held before.
                if (subscriptionsResponse.subscriptions.isEmpty())
                    AppUtils.showMessage(this, "No Pass Available")
                else {
                    passListAdapter.replacePasses(subscriptionsResponse.subscriptions)
                    findViewById<NestedScrollView>(ViewIds.nestedScrollView).visibility =
                        View.VISIBLE
                    findViewById<View>(ViewIds.shadow).visibility = View.VISIBLE
                    // Half-expanded keeps part of the form visible above the list.
                    bottomSheet.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                }
            } else
                AppUtils.showError(this, subscriptionsResponse.message)
        })

        // On failure orderId keeps its previous value. The message is shown twice, once as a
        // snackbar and once through showError.
        sellOyePassViewModel.authResponse.observe(this, { authResponse ->
            findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).hide()
            AppUtils.dismissDialog(this)
            if (authResponse.status) {
                // orderId is kept for verifyOtp and for the payment screen extras. Until a
                // successful createOrder it stays null, and verifyOtp then sends an empty id.
                orderId = authResponse.id
                AppUtils.showMessage(this, authResponse.message)
            } else {
                showSnackbar(authResponse.message)
                AppUtils.showError(this, authResponse.message)
            }
        })

        // The bill amounts are passed through as received. orderId is whatever the last successful
        // auth response set, so it may be null.
        sellOyePassViewModel.billResponse.observe(this, { billDetails ->
            findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).hide()
            if (billDetails.status) {
                val mobile = billDetails.mobile
                val passPrice = billDetails.pass_price
                val discount = billDetails.discount
                val totalBill = billDetails.total_bill
                val intent = Intent(this@SellOyePassActivity, PassPaymentActivity::class.java)
                intent.putExtra("MOBILE", mobile)
                intent.putExtra("PASS_PRICE", passPrice)
                intent.putExtra("DISCOUNT", discount)
                intent.putExtra("TOTAL_BILL", totalBill)
                intent.putExtra(" ORDER_UNIQUE_ID", orderId)
                startActivity(intent)
            } else
                AppUtils.showError(this, billDetails.message)
        })
    }

    private fun showSnackbar(msg: String) {
        // The snackbar is attached through viewGroup. Its text is restyled to white at 20sp, since
        // textSize here is in sp units.
        val snackbar = Snackbar.make(findViewById<Group>(ViewIds.viewGroup), msg, Snackbar.LENGTH_LONG)
        val view = snackbar.view
        val tv = view.findViewById<TextView>(R.id.snackbar_text)
        tv.setTextColor(Color.WHITE)
        tv.textSize = 20F
        snackbar.show()
    }

    /**
     * Dispatch is by view id. Both OTP buttons read the mobile field again on each press, so
     * verifyOtp sends the number as it is now, even if it was edited after the OTP was requested.
     */
    fun onClick(view: View) {
        when (view.id) {
            R.id.choosePassBtn -> {
                findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).show()
                // fetchPasses gets only the region filter, where null means all regions; passes
                // are shown through the subscriptionResponse observer.
                sellOyePassViewModel.fetchPasses(regionId)
            }
            R.id.getOtpBtn -> {
                val mobileNo = findViewById<EditText>(ViewIds.etEnterMobileNo).text
                // A number of only spaces trims to empty, so it shows the mobile-number message
                // instead of calling createOrder.
                if (!TextUtils.isEmpty(mobileNo.trim())) {
                    findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).show()
                    sellOyePassViewModel.createOrder(
                        findViewById<EditText>(ViewIds.etEnterMobileNo).text.trim().toString(),
                        passId
                    )
                } else {
                    AppUtils.showMessage(this, getString(R.string.error_mobileNumber))
                }
            }
            // verifyOtp does not check passId, and it does not check whether createOrder ever
            // succeeded.
            R.id.verifyOtpBtn -> {
                val otp = findViewById<EditText>(ViewIds.otpEt).text
                // An empty OTP is ignored without any message. The mobile number is trimmed as in
                // createOrder.
                if (!TextUtils.isEmpty(otp.trim())) {
                    findViewById<ContentLoadingProgressBar>(ViewIds.progressBar).show()
                    sellOyePassViewModel.verifyOtp(
                        findViewById<EditText>(ViewIds.etEnterMobileNo).text.trim().toString(), orderId.orEmpty(),
                        findViewById<EditText>(ViewIds.otpEt).text.trim().toString()
                    )
                }
            }
        }
    }
}
