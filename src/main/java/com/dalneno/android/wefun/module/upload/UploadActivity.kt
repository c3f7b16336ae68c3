/*
 * Hosts the publish fragment under the tag "publish" and passes activity results straight to it.
 */
package com.dalneno.android.wefun.module.upload

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.dalneno.android.common.BaseActivity
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.upload.fragment.PublishFragment

class UploadActivity : BaseActivity() {
    /**
     * Replaced in onCreate by the restored fragment after recreation, so results reach the
     * instance that is actually attached.
     */
    private var publishFragment = PublishFragment()

    override fun getStatusBarColor(): Int {
        return Color.parseColor("#ffffff")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload)

        // Looking the fragment up by tag avoids adding a second one when the activity is recreated
        // from saved state.
        val restored = supportFragmentManager.findFragmentByTag("publish") as? PublishFragment
        if (restored != null) {
            publishFragment = restored
        } else {
            supportFragmentManager.beginTransaction()
                    .add(R.id.fl_container, publishFragment, "publish")
                    .commit()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        publishFragment.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back first pops any fragment back stack entry and only finishes the activity when none
        // remain.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }
}
