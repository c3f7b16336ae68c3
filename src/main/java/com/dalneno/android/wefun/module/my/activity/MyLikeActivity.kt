/*
 * Follows the same flow as the comment screen, but for MyLikeFragment. The fragment gets the
 * intent's extras and is added to the common container only on a fresh start. Re-entry data goes
 * to a SharedElementHelper, and the status bar is white.
 */
package com.dalneno.android.wefun.module.my.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.dalneno.android.common.BaseActivity
import com.dalneno.android.wefun.AppApplication
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.my.fragment.MyLikeFragment
import com.dalneno.android.wefun.module.post.bus.SharedElementHelper

class MyLikeActivity : BaseActivity() {
    private val likeFragment = MyLikeFragment()
    private val postHelper = SharedElementHelper()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common)
        // This is skipped on recreation, when the fragment manager brings back the fragment tagged
        // "my_like" itself.
        if (savedInstanceState == null) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            likeFragment.arguments = intent.extras
            fragmentTransaction.add(R.id.common_fragment_container, likeFragment, "my_like")
            fragmentTransaction.commit()
        }
        postHelper.setUpSharedElements(this)

        // This runs on every onCreate, so event id 10000006 is logged again after a rotation or
        // other recreation.
        AppApplication.instance.logEvent(10000006, "");
    }

    override fun onActivityReenter(resultCode: Int, data: Intent) {
        super.onActivityReenter(resultCode, data)
        postHelper.storeReenterData(data)
    }

    override fun getStatusBarColor(): Int {
        return Color.parseColor("#ffffff")
    }
}
