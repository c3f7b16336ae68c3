/*
 * Two-value orientation flag: portrait or landscape.
 */
package com.dalneno.android.wefun.module.post.browse

enum class ScreenOrientation {
    PORTRAIT,LANDSCAPE
}
