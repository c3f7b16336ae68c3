/*
 * A shared dialog button listener whose onClick does nothing, for buttons that need no action.
 */
package com.dalneno.android.wefun.module.my.adapter

import android.content.DialogInterface

internal object NoOpDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {

    }
}
