/*
 * Hosts AccountManagerFragment in the shared one-container layout and hands shared-element
 * re-entry data to a SharedElementHelper. The fragment is added only on a fresh start, with the
 * launching intent's extras as its arguments. Helper setup runs on every creation, and the status
 * bar is white.
 */
package com.dalneno.android.wefun.module.my.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.dalneno.android.common.BaseActivity
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.my.fragment.AccountManagerFragment
import com.dalneno.android.wefun.module.post.bus.SharedElementHelper

class AccoutManagerActivity : BaseActivity() {
    private val accountFragment = AccountManagerFragment()
    private val postHelper = SharedElementHelper()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common)
        // After recreation the fragment manager restores the fragment tagged "accout_manager" by
        // itself, so adding it here again would stack a second copy.
        if (savedInstanceState == null) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            accountFragment.arguments = intent.extras
            fragmentTransaction.add(R.id.common_fragment_container, accountFragment, "accout_manager")
            fragmentTransaction.commit()
        }
        postHelper.setUpSharedElements(this)
    }

    override fun onActivityReenter(resultCode: Int, data: Intent) {
        super.onActivityReenter(resultCode, data)
        postHelper.storeReenterData(data)
    }

    override fun getStatusBarColor(): Int {
        return Color.parseColor("#ffffff")
    }
}
