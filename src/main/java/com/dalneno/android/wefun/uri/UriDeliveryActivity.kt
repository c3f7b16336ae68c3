/*
 * Passes its launching intent to UriRouter.route and then finishes, whether or not anything was
 * launched.
 */
package com.dalneno.android.wefun.uri

import android.os.Bundle
import com.dalneno.android.common.BaseActivity

class UriDeliveryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UriRouter.route(this, intent)
        finish()
    }
}
