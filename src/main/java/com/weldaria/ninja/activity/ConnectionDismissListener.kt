/*
 * Dismisses the clicked dialog, and does nothing when the dialog passed in is null.
 */
package com.weldaria.ninja.activity

import android.content.DialogInterface

class ConnectionDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (dialog != null) {
            dialog.dismiss()
        }
    }
}
