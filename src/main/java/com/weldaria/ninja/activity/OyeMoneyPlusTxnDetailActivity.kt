package com.weldaria.ninja.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.viewmodel.RideViewModel
import org.json.JSONObject

/**
 * Shows a top-up from the payment reply in the "data" extra, then its status as the backend
 * reports it.
 */
class OyeMoneyPlusTxnDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_oye_money_plus_txn_detail)
        // The "data" extra must be present and hold a JSON object with txn_id, amount and
        // rider_id. Without any of them the screen fails as it opens.
        val data = JSONObject(intent.getStringExtra("data")!!)
        findViewById<TextView>(ViewIds.tvOrderId).text = data.getString("txn_id")
        findViewById<TextView>(ViewIds.tvPaymentDetails).text = getString(R.string.rs) + " " + data.getString("amount")
        findViewById<View>(ViewIds.ivCloseTransactionSuccess).setOnClickListener { finish() }

        val rideViewModel = ViewModelProvider(this).get(RideViewModel::class.java)
        rideViewModel.errorCode.observe(this) {
            AppUtils.showToast(this, getString(R.string.something_went_wrong))
        }
        rideViewModel.statusResponse.observe(this) {
            // A true status shows txn_status, then the balance after the currency label. Otherwise
            // the backend's message is shown.
            findViewById<TextView>(ViewIds.tvPaytmTextMsg).text = if (it.getBoolean("status"))
                it.getString("txn_status") + " | " + getString(R.string.balance) + " " + getString(R.string.rs) + " " + it.getString("balance")
            else it.getString("message")
        }
        // The status is asked for once, when the screen opens; nothing here asks again.
        rideViewModel.checkPaymentStatus(data.getString("rider_id"), data.getString("txn_id"))
    }
}
