/*
 * Collects a mobile number, turns the submit button yellow and enables it only when the text is
 * exactly 10 characters long, and on submit asks RegistrationViewModel to register it along with
 * the device's OS release and model. The observers are attached in onCreate before any listener
 * exists, so every response reaches them. A true status opens MobileOtpLoginActivity with the
 * number, a false status shows a non-cancelable alert with the server message, and errorCode shows
 * a toast. Each of those paths dismisses the progress dialog that the submit click created.
 */
package com.weldaria.ninja

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.weldaria.ninja.activity.MobileOtpLoginActivity
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.util.ProgressDialogHelper
import com.weldaria.ninja.viewmodel.RegistrationViewModel

class MobileNumberLoginActivtiy : AppCompatActivity() {

    private lateinit var loginViewModel : RegistrationViewModel
    /**
     * Stays null until the first valid submit, and each later submit replaces it with a new
     * dialog; both observers pass it to ProgressDialogHelper.dismiss.
     */
    private var progressDialog: ProgressDialogHelper? = null
    /**
     * Assigned only inside showAlertDialog, which is why onDestroy checks isInitialized before
     * touching it.
     */
    private lateinit var alertDialog: AlertDialog
    private lateinit var alertDialogBuilder: AlertDialog.Builder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_no_login)

        // Scoped to this activity through ViewModelProvider, so the same instance and its LiveData
        // survive a configuration change.
        loginViewModel = ViewModelProvider(this).get(RegistrationViewModel::class.java)
        observeViewModel()

        val etMobileNumberView = findViewById<TextInputEditText>(ViewIds.tilEditTextNumber)
        etMobileNumberView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any edit clears the error that the click handler sets on the layout.
                findViewById<TextInputLayout>(ViewIds.tilMobile).error = null
                // For example, 9 characters gives a grey, disabled button; typing the 10th turns
                // it yellow, enables it and hides the keyboard; deleting one disables it again.
                if (s?.length == 10) {
                    findViewById<AppCompatTextView>(ViewIds.btnSubmitNumber)
                        .setBackgroundColor(ContextCompat.getColor(this@MobileNumberLoginActivtiy, R.color.yellow_app))
                    findViewById<AppCompatTextView>(ViewIds.btnSubmitNumber).setEnabled(true)
                    AppUtils.hideKeyboard(this@MobileNumberLoginActivtiy)
                } else {
                    findViewById<AppCompatTextView>(ViewIds.btnSubmitNumber)
                        .setBackgroundColor(ContextCompat.getColor(this@MobileNumberLoginActivtiy, R.color.grey_7f7f7f))
                    findViewById<AppCompatTextView>(ViewIds.btnSubmitNumber).setEnabled(false)
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        findViewById<AppCompatTextView>(ViewIds.btnSubmitNumber).setOnClickListener {
            // The length is checked again on click, so a click when the text isn't 10 characters
            // long sets the field error instead of sending a request.
            if (findViewById<TextInputEditText>(ViewIds.tilEditTextNumber).text!!.length == 10) {
                // Kept in the field so that whichever observer fires can dismiss it.
                progressDialog = ProgressDialogHelper.show(this@MobileNumberLoginActivtiy)
                // app version name and code are sent with the request
                loginViewModel.registerByMobile(
                    findViewById<TextInputEditText>(ViewIds.tilEditTextNumber).text.toString(),
                    "1.0.29", 32,
                    Build.VERSION.RELEASE,
                    Build.MODEL
                )
            } else {
                findViewById<TextInputLayout>(ViewIds.tilMobile).error = getString(R.string.enter_mobile_no_properly)
            }
        }

        findViewById<AppCompatImageView>(ViewIds.backButton).setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        // The isInitialized guard is needed because reading an unassigned lateinit throws; the
        // check runs before super.onDestroy so the dialog is closed while the activity still
        // exists.
        if (::alertDialog.isInitialized && alertDialog.isShowing) {
            alertDialog.dismiss()
        }
        super.onDestroy()
    }

    private fun observeViewModel() {
        loginViewModel.registrationResponse.observe(this) {response ->
            ProgressDialogHelper.dismiss(progressDialog)
            if (response.status) {
                val otpIntent = Intent(this, MobileOtpLoginActivity::class.java)
                // The number is read from the field when the response arrives, and is passed under
                // the key "MOBILE".
                otpIntent.putExtra("MOBILE", findViewById<TextInputEditText>(ViewIds.tilEditTextNumber).text.toString())
                startActivity(otpIntent)
            } else {
                // An empty title leaves only the server message in the alert.
                showAlertDialog("", response.message)
            }
        }

        loginViewModel.errorCode.observe(this) {
            ProgressDialogHelper.dismiss(progressDialog)
            Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * One stateless singleton serves every alert, so the listener keeps no reference to an
     * activity.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }
    }

    private fun showAlertDialog(title: String, message: String) {
        // Each call builds a new builder and dialog, and the field keeps only the latest one.
        alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setMessage(message)
        alertDialogBuilder.setPositiveButton(getString(R.string.okay),
            DismissClickListener
        )

        alertDialog = alertDialogBuilder.create()
        // The dialog is not shown once the activity is finishing, because a response can arrive
        // after the user has left.
        if (!isFinishing && !alertDialog.isShowing) {
            alertDialog.show()
        }
    }

}
