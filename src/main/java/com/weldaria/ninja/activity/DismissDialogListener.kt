/*
 * Closes the dialog it was built with whenever the view it is attached to is clicked.
 */
package com.weldaria.ninja.activity

import android.view.View
import androidx.appcompat.app.AppCompatDialog

internal class DismissDialogListener(private val dialog: AppCompatDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
