package com.weldaria.ninja.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.util.Patterns
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.weldaria.ninja.R
import java.lang.ref.WeakReference

/**
 * Logging, messages to the user, and the phone/mail hand-offs shared by the screens.
 */
object AppUtils {

    /**
     * Used where no tag is passed in, as in logException.
     */
    private const val TAG = "OyeNinja"

    /** The alert that showAlert, showNotice or showDialog shows last, for dismissDialog; held weakly so a closed screen is not kept. */
    private var lastDialog: WeakReference<AlertDialog>? = null

    @JvmStatic
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun logMessage(tag: String, msg: String) = log(tag, msg)

    @JvmStatic
    fun logScreenEvent(screen: String, value: String) = log("screen", "$screen: $value")

    @JvmStatic
    fun logError(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    /**
     * Same as logException; an overload next to logError(tag, msg).
     */
    @JvmStatic
    fun logError(e: Throwable) = logException(e)

    @JvmStatic
    fun logException(e: Throwable) {
        Log.e(TAG, e.message, e)
    }

    @JvmStatic
    fun showToast(context: Context, message: String?) {
        // A null message falls back to the generic error text, so replies without a message still
        // show something.
        Toast.makeText(context, message ?: context.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showMessage(context: Context, message: String?) = showToast(context, message)

    @JvmStatic
    fun showError(context: Context, message: String?) = showToast(context, message)

    @JvmStatic
    fun showAlert(context: Context, message: String?) {
        // Only the newest alert is remembered. Showing another replaces the reference, and the
        // earlier alert can then only be closed by its button.
        lastDialog = WeakReference(AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(R.string.okay) { dialog, _ -> dialog.dismiss() }
            .show())
    }

    @JvmStatic
    fun showNotice(context: Context, message: String) = showAlert(context, message)

    @JvmStatic
    fun showDialog(context: Context, message: String) = showAlert(context, message)

    @JvmStatic
    fun dismissDialog(activity: Activity) {
        // Closes the alert only if it still shows and belongs to this activity. The reference is
        // dropped either way.
        lastDialog?.get()?.let { if (it.isShowing && it.ownerActivity == activity) it.dismiss() }
        lastDialog = null
    }

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        // With nothing focused there is no keyboard to hide.
        val view = activity.currentFocus ?: return
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Blocks touches on the screen while it loads. */
    @JvmStatic
    fun disableTouch(activity: Activity) =
        activity.window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

    /**
     * The flag is not counted: one enableTouch undoes any number of disableTouch calls, and a
     * missed one leaves the window untouchable.
     */
    @JvmStatic
    fun enableTouch(activity: Activity) = activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

    @JvmStatic
    fun onProgressShown(activity: Activity) = disableTouch(activity)

    @JvmStatic
    fun onProgressHidden(activity: Activity) = enableTouch(activity)

    /**
     * The whole string must match; surrounding spaces make it invalid.
     */
    @JvmStatic
    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /** Opens the dialler with the number filled in; the user places the call. */
    @JvmStatic
    fun dialNumber(context: Context, number: String?) {
        // ACTION_DIAL needs no CALL_PHONE permission.
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    }

    @JvmStatic
    fun callNumber(context: Context, number: String?) = dialNumber(context, number)

    @JvmStatic
    fun sendEmail(context: Context, to: String, subject: String, body: String) {
        // A bare "mailto:" limits the chooser to mail apps; the recipient travels in EXTRA_EMAIL.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body)
        context.startActivity(Intent.createChooser(intent, null))
    }
}

/**
 * Top-level shortcuts for Kotlin callers; they forward to AppUtils.
 */
fun log(tag: String, msg: String) = AppUtils.log(tag, msg)

fun logException(e: Throwable) = AppUtils.logException(e)
