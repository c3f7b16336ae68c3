/*
 * Stateless singleton dialog listener whose onClick ignores the dialog and the button index.
 */
package com.dalneno.android.wefun.module.post.adapter

import android.content.DialogInterface

internal object NoOpDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
