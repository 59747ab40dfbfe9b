/*
 * Dismisses the dialog whose button was clicked; HomeActivity attaches it to the NFC alert.
 */
package com.weldaria.ninja.activity

import android.content.DialogInterface

internal object NfcDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
