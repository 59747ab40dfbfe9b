package com.weldaria.ninja.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.weldaria.ninja.R
import com.weldaria.ninja.util.AppUtils
import com.weldaria.ninja.util.DeviceStore

/**
 * The launcher: a saved token opens the home screen, otherwise sign-in. OyeNinjaApplication sets
 * SESSION_EXPIRED when the backend ended the session.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Shown before leaving, so the user learns why they are back at sign-in.
        if (intent.getBooleanExtra("SESSION_EXPIRED", false)) {
            AppUtils.showToast(this, getString(R.string.session_expired))
        }
        // Only the presence of a token is checked here. A token the backend rejects is caught by
        // ApiClient's 401 handling on the first request.
        val next = if (DeviceStore.getToken().isNullOrEmpty()) LoginActivity::class.java else HomeActivity::class.java
        // NEW_TASK with CLEAR_TASK drops the back stack, so Back from the next screen leaves the
        // app rather than returning here.
        startActivity(Intent(this, next).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
