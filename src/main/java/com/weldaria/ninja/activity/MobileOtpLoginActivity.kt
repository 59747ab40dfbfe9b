/*
 * Runs the OTP step of mobile login. It shows which number the code went to and counts down 30
 * seconds before offering a resend. It sends either the typed six-digit code or a resend request
 * through the registration view model. Each request shows a loading dialog, and the observers set
 * up in observeViewModel dismiss it when a response or error arrives. A response with a token
 * saves it and opens Home as a fresh task, a success without a token restarts the countdown, and
 * anything else shows the server message in a dialog. The current timer and alert dialog are kept
 * in fields so onDestroy can stop them.
 */
package com.weldaria.ninja.activity

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.util.DeviceStore
import com.weldaria.ninja.util.ProgressDialogHelper
import com.weldaria.ninja.viewmodel.RegistrationViewModel

class MobileOtpLoginActivity : AppCompatActivity() {

    /**
     * Set in onCreate from the MOBILE extra and reused for both the verify and the resend
     * requests.
     */
    private lateinit var mobileNo: String
    /**
     * Replaced by a new builder on every showAlertDialog call; nothing else reads it.
     */
    private lateinit var alertDialogBuilder: AlertDialog.Builder
    private lateinit var loginViewModel: RegistrationViewModel
    /**
     * Holds the loader from the latest request; each response or error observer passes it to
     * ProgressDialogHelper.dismiss.
     */
    private var loadingDialog: ProgressDialogHelper? = null
    /**
     * The most recently built dialog, kept so onDestroy can dismiss it if it is still on screen.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * The most recent countdown, kept so onDestroy can cancel it.
     */
    private var countdownTimer: CountDownTimer? = null

    private fun observeViewModel() {

        // The branch depends on both status and whether a token came back, so a failed status goes
        // to the dialog even if a token is present.
        loginViewModel.registrationResponse.observe(this, Observer {

            // Hide loadingDialog
            ProgressDialogHelper.dismiss(loadingDialog)

            if (it.status && it.token != null) {

                // Cache token
                DeviceStore.saveToken(it.token)

                // Navigate user to Home Activity
                val intent = Intent(this, HomeActivity::class.java)
                // CLEAR_TASK with NEW_TASK removes this screen and everything beneath it, so Back
                // from Home cannot return to OTP entry, and finish() ends this instance as well.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()

            } else if (it.status && it.token == null) {

                // Show timer
                startCountdownTimer()

            } else {

                // Show alert dialog
                showAlertDialog("", it.message)
            }
        })

        // Every error code leads to the same generic toast after the loader is closed, because the
        // code's value is not read.
        loginViewModel.errorCode.observe(this, Observer {
            // Hide loadingDialog
            ProgressDialogHelper.dismiss(loadingDialog)
            Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT)
                .show()
        })
    }

    /**
     * Builds a fresh dialog that cannot be cancelled and has a single OK button, and the observer
     * passes an empty title. Skipping show while the activity is finishing keeps a window from
     * being attached to a screen that is going away.
     */
    private fun showAlertDialog(title: String, message: String) {
        alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setMessage(message)
        alertDialogBuilder.setPositiveButton(getString(R.string.okay), DialogDismissListener)
        alertDialog = alertDialogBuilder.create()
        if (!isFinishing) {
            if (!alertDialog!!.isShowing) {
                alertDialog?.show()
            }
        }
    }

    /**
     * One stateless listener object serves every dialog, since it only dismisses whichever dialog
     * invoked it.
     */
    private object DialogDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }
    }

    /**
     * Each call starts a new 30 second countdown that ticks once per second; resend is offered
     * only after it ends, and onDestroy cancels it.
     */
    private fun startCountdownTimer() {

        findViewById<TextView>(ViewIds.tvResendTimerText).visibility = View.VISIBLE

        // Counter for counting 30 sec for btn timer
        countdownTimer = object : CountDownTimer(30000, 1000) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                // Dividing the milliseconds left by 1000 gives whole seconds; for example
                // 9500 becomes 9 and shows as "00:09", while 25000 shows as "00:25".
                val secondsLeft: Long = millisUntilFinished / 1000
                // Only the seconds vary because the countdown starts at 30, so the minutes stay 00
                // and single digits get a leading zero.
                if (secondsLeft < 10) findViewById<TextView>(
                    ViewIds.tvResendTimerText
                ).text = "00:0${secondsLeft}"
                else findViewById<TextView>(ViewIds.tvResendTimerText).text =
                    "00:${secondsLeft}"
            }

            // When time runs out, the timer label is hidden and the resend button and its text
            // appear.
            override fun onFinish() {
                findViewById<TextView>(ViewIds.tvResendTimerText).visibility = View.GONE
                findViewById<MaterialButton>(ViewIds.btnResendOtp).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.tvResendOTP).visibility = View.VISIBLE
            }
        }.start()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp_login)

        // initialize viewModel
        loginViewModel = ViewModelProvider(this).get(RegistrationViewModel::class.java)
        // Observers are attached before any request can be sent, so every later verify or resend
        // result reaches them.
        observeViewModel()

        // get mobile number
        mobileNo = intent.getStringExtra("MOBILE").toString()

        // The countdown starts as soon as the screen opens, so resend stays hidden for the first
        // 30 seconds.
        startCountdownTimer()
        findViewById<TextView>(ViewIds.tvOtpSubtitleText).text =
                "To verify your Mobile no we have sent a 6 digit OTP SMS on your mobile number $mobileNo, please enter that OTP here"

        // At exactly six characters the submit button is enabled and turned the app yellow, and
        // the keyboard is closed; any other length turns the button grey.
        findViewById<TextInputEditText>(ViewIds.tilEditTextNumber).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s?.length == 6) {
                    findViewById<TextView>(ViewIds.btnSubmitOtp).isEnabled = true
                    findViewById<TextView>(ViewIds.btnSubmitOtp).setBackgroundColor(
                        ContextCompat.getColor(
                            this@MobileOtpLoginActivity, R.color.yellow_app
                        )
                    )
                    // Hide keyboard
                    AppUtils.hideKeyboard(this@MobileOtpLoginActivity)
                } else {
                    findViewById<TextView>(ViewIds.btnSubmitOtp).setBackgroundColor(
                        ContextCompat.getColor(
                            this@MobileOtpLoginActivity, R.color.grey_7f7f7f
                        )
                    )
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        // Submit otp btn onClick
        findViewById<TextView>(ViewIds.btnSubmitOtp).setOnClickListener {
            // The length is checked again on click; a shorter or longer entry shows an error on
            // the input layout instead of sending a request.
            if (findViewById<TextInputEditText>(ViewIds.tilEditTextNumber).text.toString().length == 6) {
                // Show loader
                loadingDialog = ProgressDialogHelper.show(this)

                val otp = findViewById<TextInputEditText>(ViewIds.tilEditTextNumber).text.toString()
                // The OS release and device model are read from Build and sent with the OTP,
                // together with the app version name and code.
                val os_version = Build.VERSION.RELEASE
                val phone_model = Build.MODEL
                val version_name = "1.0.29"
                val version_code = 32

                loginViewModel.verifyMobileOtp(
                    mobileNo, otp, version_name, version_code, os_version, phone_model
                )
            } else {
                val tilEnterOTP = findViewById<TextInputLayout>(ViewIds.tilEnterNumber)
                tilEnterOTP.error = getString(R.string.enter_otp_carefully)
            }
        }

        // back Arrow onClick
        findViewById<ImageView>(ViewIds.ivBackArrow).setOnClickListener {
            // Closes this screen without sending any request.
            finish()
        }

        // resend otp onClick
        findViewById<MaterialButton>(ViewIds.btnResendOtp).setOnClickListener {
            // Clear
            findViewById<TextInputEditText>(ViewIds.tilEditTextNumber).setText("")

            // Disable error
            val tilEnterOTP = findViewById<TextInputLayout>(ViewIds.tilEnterNumber)
            // Turning errors off removes the message left by an earlier bad submit before the new
            // code arrives.
            tilEnterOTP.isErrorEnabled = false

            // Gone button and text
            findViewById<MaterialButton>(ViewIds.btnResendOtp).visibility = View.GONE
            // The resend controls stay hidden until the next countdown finishes, which stops
            // repeated taps while a request is pending.
            findViewById<TextView>(ViewIds.tvResendOTP).visibility = View.GONE

            // Show loadingDialog
            loadingDialog = ProgressDialogHelper.show(this)

            // Sends a new registration request for the same number, with the same version and
            // device details as the submit path.
            loginViewModel.registerByMobile(
                mobileNo,
                "1.0.29",
                32,
                Build.VERSION.RELEASE,
                Build.MODEL
            )
        }

    }

    override fun onDestroy() {
        // The dialog is dismissed before the activity goes away so its window is not left attached
        // to a destroyed screen.
        alertDialog?.apply { if (isShowing) dismiss() }
        // The countdown stops with the screen, so it no longer holds it.
        countdownTimer?.cancel()
        super.onDestroy()
    }
}
