/*
 * Hosts SettingFragment in the shared container, keeps shared-element re-entry data in a
 * SharedElementHelper, logs event id 10000008 on each creation, and forwards activity results to
 * its fragments. The fragment gets the intent's extras and is added only on a fresh start. The
 * status bar is white.
 */
package com.dalneno.android.wefun.module.my.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.dalneno.android.common.BaseActivity
import com.dalneno.android.wefun.AppApplication
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.my.fragment.SettingFragment
import com.dalneno.android.wefun.module.post.bus.SharedElementHelper

class SettingActivity : BaseActivity() {
    private val settingFragment = SettingFragment()
    private val postHelper = SharedElementHelper()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common)
        if (savedInstanceState == null) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            settingFragment.arguments = intent.extras
            fragmentTransaction.add(R.id.common_fragment_container, settingFragment, "setting")
            fragmentTransaction.commit()
        }
        postHelper.setUpSharedElements(this)

        AppApplication.instance.logEvent(10000008, "");
    }

    override fun onActivityReenter(resultCode: Int, data: Intent) {
        super.onActivityReenter(resultCode, data)
        postHelper.storeReenterData(data)
    }

    /**
     * Besides the base dispatch, every fragment in the manager gets the same call with the
     * unchanged request code, so each fragment must ignore codes it did not issue.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager.fragments?.forEach{
            it?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun getStatusBarColor(): Int {
        return Color.parseColor("#ffffff")
    }
}
