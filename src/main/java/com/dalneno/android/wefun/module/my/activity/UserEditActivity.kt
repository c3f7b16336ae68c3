/*
 * Hosts UserEditFragment in the shared container, passes shared-element re-entry data to a
 * SharedElementHelper, and relays permission and activity results to its fragments. The fragment
 * receives the launching intent's extras and is added only on a fresh start, since a recreated
 * activity gets it back from the fragment manager. The status bar is white.
 */
package com.dalneno.android.wefun.module.my.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.dalneno.android.common.BaseActivity
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.my.fragment.UserEditFragment
import com.dalneno.android.wefun.module.post.bus.SharedElementHelper

class UserEditActivity : BaseActivity() {
    private val editFragment = UserEditFragment()
    private val postHelper = SharedElementHelper()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common)
        if (savedInstanceState == null) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            editFragment.arguments = intent.extras
            fragmentTransaction.add(R.id.common_fragment_container, editFragment, "user_edit")
            fragmentTransaction.commit()
        }
        postHelper.setUpSharedElements(this)
    }

    override fun onActivityReenter(resultCode: Int, data: Intent) {
        super.onActivityReenter(resultCode, data)
        postHelper.storeReenterData(data)
    }

    /**
     * Every fragment held by the manager receives the permission result, whichever one asked for
     * it, so each fragment must match the request code itself.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        supportFragmentManager.fragments?.forEach{
            it?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Results are relayed the same way after the base dispatch, and a null data intent is passed
     * on as it is.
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
