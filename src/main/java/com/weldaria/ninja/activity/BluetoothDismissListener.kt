/*
 * Dismisses whichever dialog it is attached to when its button is clicked.
 */
package com.weldaria.ninja.activity

import android.content.DialogInterface

internal object BluetoothDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
