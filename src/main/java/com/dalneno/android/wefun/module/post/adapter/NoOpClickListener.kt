/*
 * Stateless singleton view listener whose onClick ignores the click it receives.
 */
package com.dalneno.android.wefun.module.post.adapter

import android.view.View

/**
 * 无效位点击
 */
internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {

    }
}
