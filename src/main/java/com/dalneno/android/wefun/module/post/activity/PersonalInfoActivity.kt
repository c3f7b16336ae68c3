/*
 * Hosts a user-profile fragment in the shared container and adds it with the intent extras only on
 * first creation. After recreation the FragmentManager restores that fragment itself, and the
 * field is not read again. It passes false to the status-bar helpers for fitting system windows
 * and for the dark status-bar theme, and it forwards re-entry data to a SharedElementHelper
 * instance.
 */
package com.dalneno.android.wefun.module.post.activity

import android.content.Intent
import android.os.Bundle
import com.dalneno.android.common.BaseActivity
import com.dalneno.android.common.util.statusbar.StatusBarUtil
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.post.browse.PersonalInfoFragment
import com.dalneno.android.wefun.module.post.bus.SharedElementHelper

/**
 * Description:用户信息界面
 */
class PersonalInfoActivity : BaseActivity() {
    private val personalInfoFragment = PersonalInfoFragment()
    private val transitionHelper = SharedElementHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common)
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            personalInfoFragment.arguments = intent.extras
            transaction.add(R.id.common_fragment_container, personalInfoFragment, "personal_info")
            transaction.commit()
        }

        StatusBarUtil.setRootViewFitsSystemWindows(this, false)
        StatusBarUtil.setStatusBarDarkTheme(this, false)

        transitionHelper.setUpSharedElements(this)
    }

    override fun onActivityReenter(resultCode: Int, data: Intent) {
        super.onActivityReenter(resultCode, data)
        // Result data from a returning activity with shared elements is handed to the helper.
        transitionHelper.storeReenterData(data)
    }
}
