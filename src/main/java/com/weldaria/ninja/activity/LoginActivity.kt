/*
 * Signs the user in with a Google account and then registers that account with the backend. The
 * sign-in button launches the Google sign-in intent, and onActivityResult passes the returned task
 * to handleSignInResult. That method shows the progress bar and hands the account to
 * handleSignedInAccount, which checks the email and calls registerByEmail on the view model.
 * Observers wired in onCreate react to the outcome: success stores the token and opens
 * HomeActivity, while failure shows the error layout. The sign-in options are built in onCreate,
 * but the client is built from them only in onStart.
 */
package com.weldaria.ninja.activity

import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.weldaria.ninja.MobileNumberLoginActivtiy
import com.weldaria.ninja.R
import com.weldaria.ninja.ViewIds
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.util.DeviceStore
import com.weldaria.ninja.viewmodel.RegistrationViewModel

class LoginActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before observeViewModel runs, because the observers read it.
     */
    private lateinit var loginViewModel: RegistrationViewModel
    /**
     * Stays null until onStart. startSignInIntent force-unwraps it.
     */
    private var googleSignInClient: GoogleSignInClient? = null
    private var signInOptions: GoogleSignInOptions? = null

    /**
     * Matched in onActivityResult to pick out the sign-in result from any other result.
     */
    private val signInRequestCode = 100

    /**
     * getResult throws ApiException when sign-in fails. On success the progress bar is shown
     * before registration starts. On failure the error is logged and null is passed on, which
     * returns at once, so the screen stays as it was.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            findViewById<ContentLoadingProgressBar>(ViewIds.clProgressBar).visibility = View.VISIBLE
            handleSignedInAccount(account)
        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.e("failed code=", e.statusCode.toString() +" - " + e.toString())
            AppUtils.logError(e)
            handleSignedInAccount(null)

        }
    }

    /**
     * Must run after loginViewModel is assigned.
     */
    private fun observeViewModel() {
        loginViewModel.registrationResponse.observe(this) {
            if (it.status) {
                DeviceStore.saveToken(it.token)
                val intent = Intent(this, HomeActivity::class.java).apply {
                    // CLEAR_TOP together with NEW_TASK, followed by finish(), keeps this screen
                    // off the back stack once HomeActivity opens.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            } else {
                // On a failed registration the error layout is shown with its try-again button
                // hidden, and the server message is shown in 25-size bold text.
                applyErrorVisibility(true)
                findViewById<View>(ViewIds.layoutSomethingWrong)
                    .findViewById<Button>(ViewIds.btnTryAgain).visibility =
                    View.GONE
                findViewById<View>(ViewIds.layoutSomethingWrong).findViewById<TextView>(
                    ViewIds.tvMessage
                ).textSize =
                    25f
                findViewById<View>(ViewIds.layoutSomethingWrong).findViewById<TextView>(
                    ViewIds.tvMessage
                ).setTypeface(null, Typeface.BOLD)
                findViewById<View>(ViewIds.layoutSomethingWrong).findViewById<TextView>(
                    ViewIds.tvMessage
                ).text =
                    it.message
            }


            // Runs after either branch, so the progress bar is always hidden once a registration
            // response arrives.
            findViewById<ContentLoadingProgressBar>(ViewIds.clProgressBar).visibility = View.GONE
        }

        // Any emitted error code shows the error layout and hides the progress bar. The code's
        // value is not read.
        loginViewModel.errorCode.observe(this) {
            applyErrorVisibility(true)
            findViewById<ContentLoadingProgressBar>(ViewIds.clProgressBar).visibility = View.GONE
        }
    }

    /**
     * Works only after onStart has created the client; before that the force-unwrap throws.
     */
    private fun startSignInIntent() {
        val signInIntent = googleSignInClient!!.signInIntent
        startActivityForResult(signInIntent, signInRequestCode)
    }

    private fun applyErrorVisibility(isVisible: Boolean) {
        if (isVisible) {
            findViewById<View>(ViewIds.layoutSomethingWrong).visibility = View.VISIBLE
        } else {
            findViewById<View>(ViewIds.layoutSomethingWrong).visibility = View.GONE
        }
    }

    /**
     * A null profile returns without touching the progress bar. The photo URL is stored only when
     * present. Registration needs a non-null email that passes AppUtils.isValidEmail. Otherwise
     * the progress bar is hidden, a toast is shown and the Google client signs out.
     */
    private fun handleSignedInAccount(profile: GoogleSignInAccount?) {
        if (profile == null)
            return
        if (null != profile.photoUrl)
            DeviceStore.putString("PROFILE_PIC_URL", profile.photoUrl.toString())
        val email: String? = profile.email
        val accountId = profile.id
        if (email != null && AppUtils.isValidEmail(email)) {
            // The OS release string and device model are sent along with the account id as a
            // string and the fixed values "1.0.29" and 32.
            val version = Build.VERSION.RELEASE
            val model = Build.MODEL
            loginViewModel.registerByEmail(
                email, "$accountId", "1.0.29",
                32, version, model
            )
        } else {
            findViewById<ContentLoadingProgressBar>(ViewIds.clProgressBar).visibility = View.GONE
            AppUtils.showToast(this, "Invalid Email Id")
            googleSignInClient?.signOut()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored here.
        if (requestCode == signInRequestCode) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        AppUtils.logScreenEvent("login screen", "true")

        loginViewModel = ViewModelProvider(this).get(RegistrationViewModel::class.java)

        observeViewModel()

        // Asks for the account email and for an ID token issued for the server client id stored in
        // resources.
        signInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.server_client_id))
                .build()

        findViewById<SignInButton>(ViewIds.btnGoogleSignIn).setSize(SignInButton.SIZE_WIDE)
        findViewById<SignInButton>(ViewIds.btnGoogleSignIn)
            .setOnClickListener {
                startSignInIntent()
            }

        // Hides the error layout so the sign-in buttons can be used again.
        findViewById<Button>(ViewIds.btnTryAgain).setOnClickListener {
            applyErrorVisibility(false)
        }
        findViewById<MaterialButton>(ViewIds.btnMobileLogin).setOnClickListener {
            startActivity(Intent(this, MobileNumberLoginActivtiy::class.java))
        }
    }

    override fun onStart() {
        super.onStart()

        // Relies on signInOptions being set in onCreate, which the activity lifecycle always runs
        // before onStart.
        googleSignInClient = GoogleSignIn.getClient(this, signInOptions!!)
    }
}
