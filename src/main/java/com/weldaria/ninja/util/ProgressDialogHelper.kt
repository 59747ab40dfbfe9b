package com.weldaria.ninja.util

import android.app.Activity
import android.content.Context
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDialog

/**
 * A modal spinner shown while a request runs.
 */
class ProgressDialogHelper private constructor(context: Context) {

    private val dialog = AppCompatDialog(context).apply {
        setContentView(ProgressBar(context))
        // Back and outside touches do not close it; only dismiss() does.
        setCancelable(false)
    }

    fun dismiss() {
        // Calling dismiss twice, or on a dialog already gone, does nothing.
        if (dialog.isShowing) dialog.dismiss()
    }

    companion object {
        /**
         * Always returns a helper; the static dismiss(helper) also accepts null.
         */
        fun show(context: Context): ProgressDialogHelper? =
            ProgressDialogHelper(context).also { it.dialog.show() }

        fun showDialog(activity: Activity): ProgressDialogHelper? = show(activity)

        fun dismiss(helper: ProgressDialogHelper?) {
            helper?.dismiss()
        }
    }
}
