package com.weldaria.ninja.activity

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.viewmodel.SellPassViewModel

/**
 * The bill of a verified pass order; the customer can be sent the order's OTP again.
 */
class PassPaymentActivity : AppCompatActivity() {

    /**
     * All values arrive as intent extras from the selling screen; nothing is fetched when the
     * screen opens.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pass_payment)
        // MOBILE is required; the screen fails on opening without it.
        val mobile = intent.getStringExtra("MOBILE")!!
        // SellOyePassActivity puts the order id under this key, leading space included.
        val orderId = intent.getStringExtra(" ORDER_UNIQUE_ID")
        // Amounts are shown as received: the currency label, a space, then the extra's text.
        val rs = getString(R.string.rs) + " "
        findViewById<TextView>(ViewIds.customerMobileTv).text = mobile
        findViewById<TextView>(ViewIds.tvPassPriceText).text = rs + intent.getStringExtra("PASS_PRICE")
        findViewById<TextView>(ViewIds.tvDiscountText).text = rs + intent.getStringExtra("DISCOUNT")
        findViewById<TextView>(ViewIds.tvTotalBillText).text = rs + intent.getStringExtra("TOTAL_BILL")
        findViewById<TextView>(ViewIds.tvOrderId).text = orderId

        val sellPassViewModel = ViewModelProvider(this).get(SellPassViewModel::class.java)
        // Any failed OTP request ends here with the generic error message.
        sellPassViewModel.errorCode.observe(this) {
            AppUtils.showError(this, getString(R.string.error_msg))
        }
        sellPassViewModel.sendData.observe(this) {
            // Each reply's message replaces the last one shown, so the text always reflects the
            // latest request.
            findViewById<TextView>(ViewIds.tvShowOtpMsg).text = it.message
        }
        // Each tap asks the backend to send the same order's OTP again.
        findViewById<Button>(ViewIds.btnShowOtp).setOnClickListener {
            sellPassViewModel.sendOtp(mobile, orderId.toString())
        }
    }
}
