/*
 * Shared view click listener with an empty onClick; setting it makes a view clickable, so taps on
 * that view are consumed.
 */
package com.dalneno.android.wefun.module.post.adapter

import android.view.View

internal object EmptyClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
