/*
 * Shared dialog button listener whose onClick ignores both the dialog and the button it gets.
 */
package com.dalneno.android.wefun.module.post.adapter

import android.content.DialogInterface

internal object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
