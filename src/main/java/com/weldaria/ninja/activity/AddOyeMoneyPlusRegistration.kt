package com.weldaria.ninja.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.ViewModelProvider
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.viewmodel.RideViewModel

/**
 * Identifies the rider by mobile number and OTP, then opens the top-up screen for that rider.
 */
class AddOyeMoneyPlusRegistration : AppCompatActivity() {

    /**
     * Shared by the OTP request and its verification; both replies, and any failure, come back
     * through this one view model.
     */
    private lateinit var rideViewModel: RideViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_oye_money_plus_registration)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.title = getString(R.string.add_oye_money_plus)

        rideViewModel = ViewModelProvider(this).get(RideViewModel::class.java)
        val progressBar = findViewById<ContentLoadingProgressBar>(ViewIds.clProgressBar)
        val mobile = findViewById<EditText>(ViewIds.etEnterMobileNo)

        // Any failed call lands here; hiding the spinner lets the user try again.
        rideViewModel.errorCode.observe(this) {
            progressBar.hide()
            AppUtils.showToast(this, getString(R.string.something_went_wrong))
        }
        rideViewModel.otpResult.observe(this) {
            progressBar.hide()
            // The verify panel only appears once the backend confirms the OTP went out; otherwise
            // only its message is shown.
            if (it.getBoolean("status")) {
                findViewById<TextView>(ViewIds.tvOtpHasBeenSentText).text = it.getString("message")
                findViewById<View>(ViewIds.clVerifyOtp).visibility = View.VISIBLE
            } else {
                AppUtils.showToast(this, it.getString("message"))
            }
        }
        rideViewModel.verifyResponse.observe(this) {
            progressBar.hide()
            if (it.getBoolean("status")) {
                // The top-up screen works on the rider id from this reply. finish() keeps Back
                // from returning to the OTP step.
                startActivity(Intent(this, AddOyeMoneyPlusActivity::class.java).putExtra("RIDER_ID", it.getString("rider_id")))
                finish()
            } else {
                AppUtils.showToast(this, it.getString("message"))
            }
        }

        findViewById<Button>(ViewIds.btnGetOtp).setOnClickListener {
            // Only the length is checked here: exactly 10 characters.
            if (mobile.text.length != 10) {
                AppUtils.showToast(this, getString(R.string.error_mobileNumber))
                return@setOnClickListener
            }
            progressBar.show()
            rideViewModel.requestOtp(mobile.text.toString())
        }
        findViewById<Button>(ViewIds.btnVerifyOtp).setOnClickListener {
            progressBar.show()
            // The mobile number is read again at this point, together with the OTP as typed.
            rideViewModel.verifyOtp(mobile.text.toString(), findViewById<EditText>(ViewIds.etVerifyOtp).text.toString())
        }
    }
}
