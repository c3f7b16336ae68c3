/*
 * Hosts a comment-thread fragment in the shared container layout and hands it the launching
 * intent's extras as arguments. The activity keeps a reference to the fragment so it can forward
 * activity results to it. On recreation, the fragment the FragmentManager already restored is
 * found by its tag and reused, so no second copy is added. Shared-element setup and re-entry data
 * go to a SharedElementHelper instance.
 */
package com.dalneno.android.wefun.module.post.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.dalneno.android.common.BaseActivity
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.post.browse.CommentDetailsFragment
import com.dalneno.android.wefun.module.post.bus.SharedElementHelper

/**
 * Description :楼中楼
 */
class CommentDetailsActivity : BaseActivity() {
    /**
     * This is a var so it can be replaced by the restored instance; otherwise results would be
     * forwarded to an instance that was never added.
     */
    private var commentDetailsFragment = CommentDetailsFragment()
    private val transitionHelper = SharedElementHelper()

    override fun getStatusBarColor(): Int = Color.parseColor("#ffffff")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common)
        val restored = supportFragmentManager.findFragmentByTag("comment_details") as? CommentDetailsFragment
        if (restored != null) {
            commentDetailsFragment = restored
        } else {
            val transaction = supportFragmentManager.beginTransaction()
            // The extras are set as fragment arguments, which are kept with the fragment across
            // recreation.
            commentDetailsFragment.arguments = intent.extras
            transaction.add(R.id.common_fragment_container, commentDetailsFragment, "comment_details")
            transaction.commit()
        }

        transitionHelper.setUpSharedElements(this)
        // Passing zero for both animations turns off the default window animation for this launch.
        overridePendingTransition(0, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        commentDetailsFragment.onActivityResult(requestCode, resultCode, data)
    }

    override fun onActivityReenter(resultCode: Int, data: Intent) {
        super.onActivityReenter(resultCode, data)
        // Called when an activity launched from here comes back with shared elements; its result
        // data is passed to the helper.
        transitionHelper.storeReenterData(data)
    }

    companion object {
    }
}
