/*
 * Hosts the post-detail fragment in the shared container with a white status bar and gives it the
 * intent extras as arguments. After recreation it reuses the fragment restored under the
 * "post_details" tag, so activity results still reach the fragment that is on screen.
 * Shared-element setup and re-entry data go to a SharedElementHelper, and each creation logs an
 * analytics event.
 */
package com.dalneno.android.wefun.module.post.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.dalneno.android.common.BaseActivity
import com.dalneno.android.wefun.AppApplication
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.post.browse.PostDetailsFragment
import com.dalneno.android.wefun.module.post.bus.SharedElementHelper

/**
 * Description : Post detail
 */

class PostDetailsActivity : BaseActivity() {
    private var postDetailsFragment = PostDetailsFragment()
    private val transitionHelper = SharedElementHelper()

    override fun getStatusBarColor(): Int = Color.parseColor("#ffffff")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common)
        // Looking the fragment up by tag instead of adding it again avoids a duplicate fragment
        // after a configuration change.
        val restored = supportFragmentManager.findFragmentByTag("post_details") as? PostDetailsFragment
        if (restored != null) {
            postDetailsFragment = restored
        } else {
            val transaction = supportFragmentManager.beginTransaction()
            postDetailsFragment.arguments = intent.extras
            transaction.add(R.id.common_fragment_container, postDetailsFragment, "post_details")
            transaction.commit()
        }

        transitionHelper.setUpSharedElements(this)
        overridePendingTransition(0, 0)

        // This runs on every onCreate, so an activity recreated by a configuration change logs the
        // event again.
        AppApplication.instance.logEvent(10000002, "")
    }

    override fun onActivityReenter(resultCode: Int, data: Intent) {
        super.onActivityReenter(resultCode, data)
        transitionHelper.storeReenterData(data)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards to the field, which after recreation holds the restored instance.
        postDetailsFragment.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
    }
}
