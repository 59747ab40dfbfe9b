/*
 * Robolectric tests that drive Google sign-in and mobile number plus OTP sign-in against the
 * BackendServer that TestSupport starts once per run. Each test calls useBackend first so
 * DeviceStore holds the server's URL, then starts activities, types into and taps their views, and
 * polls the main looper with waitUntil until server replies are handled. Activities the app starts
 * are only queued as intents, which drain and started read and discard, so the OTP screen is built
 * by hand from its intent. Success is judged by a token in DeviceStore and the flags on the
 * HomeActivity intent.
 */
package com.weldaria.ninja

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.weldaria.ninja.TestSupport.backend
import com.weldaria.ninja.TestSupport.nextStarted
import com.weldaria.ninja.TestSupport.start
import com.weldaria.ninja.TestSupport.useBackend
import com.weldaria.ninja.TestSupport.waitUntil
import com.weldaria.ninja.activity.HomeActivity
import com.weldaria.ninja.activity.LoginActivity
import com.weldaria.ninja.activity.MobileOtpLoginActivity
import com.weldaria.ninja.util.DeviceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.signin.GoogleSignInStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    /**
     * Empties the application's queue of started intents, oldest first; generateSequence stops at
     * the first null.
     */
    private fun drain() = generateSequence { nextStarted() }.toList()
    private fun type(a: Activity, id: Int, text: String) = a.findViewById<TextView>(id).setText(text)
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    /**
     * Fails if there is no dialog or the newest one is not an AlertDialog, so callers wait for one
     * before reading it.
     */
    private fun alertMessage() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Waits for the next started activity of this class, dropping others (the sign-in request). */
    private fun started(type: Class<*>): Intent {
        var found: Intent? = null
        // Each poll drains the whole queue and keeps only the last intent for the class, so
        // intents for other classes, and earlier ones for it, are dropped.
        waitUntil { found = drain().lastOrNull { it.component?.className == type.name }; found != null }
        // waitUntil returns only once found is set and otherwise throws AssertionError after 5000
        // ms, so the !! never throws here.
        return found!!
    }

    /** The SignInButton takes the tap on the button it holds. */
    private fun tapGoogle(login: LoginActivity) = login.findViewById<ViewGroup>(R.id.btnGoogleSignIn).getChildAt(0).performClick()

    private fun googleSignIn(email: String): LoginActivity {
        val login = start(LoginActivity::class.java).get()
        tapGoogle(login)
        GoogleSignInStandIn.answer(login, email, "Some One")
        return login
    }

    private fun requestOtp(mobile: String): MobileNumberLoginActivtiy {
        val screen = start(MobileNumberLoginActivtiy::class.java).get()
        type(screen, R.id.tilEditTextNumber, mobile)
        click(screen, R.id.btnSubmitNumber)
        return screen
    }

    @Test
    fun googleSignInSavesTheTokenAndOpensHome() {
        useBackend()
        googleSignIn("ravi.kumar@weldaria.test")
        val home = started(HomeActivity::class.java)
        assertTrue(DeviceStore.getToken()!!.isNotEmpty())
        // Masking keeps only these two flags, so other flags on the intent still pass; the OTP
        // test compares the flags exactly.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK, home.flags and (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    @Test
    fun mobileAndOtpWithResendOpenHomeWithTheTaskCleared() {
        useBackend()
        val numberScreen = start(MobileNumberLoginActivtiy::class.java).get()
        type(numberScreen, R.id.tilEditTextNumber, "987650123")
        // Nine digits keep the submit button disabled; the ten-digit number typed next enables it.
        assertFalse(numberScreen.findViewById<View>(R.id.btnSubmitNumber).isEnabled)
        type(numberScreen, R.id.tilEditTextNumber, "9876501234")
        assertTrue(numberScreen.findViewById<View>(R.id.btnSubmitNumber).isEnabled)
        click(numberScreen, R.id.btnSubmitNumber)
        val otpIntent = started(MobileOtpLoginActivity::class.java)
        assertEquals("9876501234", otpIntent.getStringExtra("MOBILE"))
        val firstOtp = backend.lastOtp("9876501234")!!

        // Robolectric only records the intent, so the OTP screen is built from it here and gets
        // the MOBILE extra.
        val otp = start(MobileOtpLoginActivity::class.java, otpIntent).get()
        assertEquals(View.GONE, otp.findViewById<View>(R.id.btnResendOtp).visibility)
        // Moving the paused main looper 31 seconds forward runs the delayed tasks that reveal the
        // resend button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(View.VISIBLE, otp.findViewById<View>(R.id.btnResendOtp).visibility)
        click(otp, R.id.btnResendOtp)
        // BackendServer draws new codes until one differs from the stored OTP, so after a resend
        // lastOtp always differs from firstOtp.
        waitUntil { otp.findViewById<View>(R.id.tvResendTimerText).visibility == View.VISIBLE && backend.lastOtp("9876501234") != firstOtp }
        assertNotEquals(firstOtp, backend.lastOtp("9876501234"))

        type(otp, R.id.tilEditTextNumber, backend.lastOtp("9876501234")!!)
        click(otp, R.id.btnSubmitOtp)
        val home = started(HomeActivity::class.java)
        assertTrue(DeviceStore.getToken()!!.isNotEmpty())
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, home.flags)
        assertTrue(otp.isFinishing)
    }

    @Test
    fun signInErrors() {
        useBackend()
        // a wrong OTP: the dialog with the server's message, and no sign-in
        requestOtp("9876543210")
        val otpScreen = start(MobileOtpLoginActivity::class.java, started(MobileOtpLoginActivity::class.java)).get()
        // Types a six-digit code other than the issued one: an issued 123456 gets 654321, any
        // other gets 123456.
        type(otpScreen, R.id.tilEditTextNumber, if (backend.lastOtp("9876543210") == "123456") "654321" else "123456")
        click(otpScreen, R.id.btnSubmitOtp)
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals("Invalid OTP", alertMessage())
        assertNull(DeviceStore.getToken())

        // an unknown mobile: the dialog, and no OTP screen
        requestOtp("9900000009")
        // The earlier Invalid OTP dialog can still be the latest, so the wait also needs a
        // different message.
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog && alertMessage() != "Invalid OTP" }
        assertEquals("This mobile number is not registered", alertMessage())
        assertTrue(drain().isEmpty())

        // an unknown e-mail: the error include shows the server's message
        val login = googleSignIn("nobody@weldaria.test")
        val error = login.findViewById<View>(R.id.layoutSomethingWrong)
        waitUntil { error.visibility == View.VISIBLE }
        assertEquals("This e-mail is not registered", error.findViewById<TextView>(R.id.tvMessage).text.toString())
        assertNull(DeviceStore.getToken())

        // a cancelled Google sign-in: nothing is sent and nothing opens
        val cancelled = start(LoginActivity::class.java).get()
        tapGoogle(cancelled)
        GoogleSignInStandIn.fail(cancelled, 12501)
        // Nothing is awaited from the server, so one idle runs the failure handling before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, cancelled.findViewById<View>(R.id.layoutSomethingWrong).visibility)
        // Only HomeActivity is ruled out; other queued intents, such as the sign-in request, are
        // allowed.
        assertTrue(drain().none { it.component?.className == HomeActivity::class.java.name })
    }
}
