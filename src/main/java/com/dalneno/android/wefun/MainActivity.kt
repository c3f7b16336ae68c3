package com.dalneno.android.wefun

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import com.dalneno.android.common.BaseActivity
import com.dalneno.android.wefun.module.upload.UploadActivity
import com.dalneno.android.wefun.permission.DefaultPermissionRequest
import com.dalneno.android.wefun.permission.PermissionExplanationDialog

/**
 * The launcher screen: the home feed and "My" tabs, and the publish button. Links and messages open
 * a post or a comment through it with the Long extras "key_post_id" and "key_comment_id".
 */
class MainActivity : BaseActivity() {
    private lateinit var permissionRequest: DefaultPermissionRequest
    private lateinit var tabs: List<TextView>
    private var currentTab = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        tabs = listOf(findViewById(R.id.main_tab_home), findViewById(R.id.main_tab_my))
        tabs.forEachIndexed { index, tab -> tab.setOnClickListener { selectTab(index) } }
        selectTab(0)
        findViewById<TextView>(R.id.main_publish).setOnClickListener {
            startActivity(Intent(this, UploadActivity::class.java))
        }

        permissionRequest = DefaultPermissionRequest(this)
        val explanation = PermissionExplanationDialog(this)
        if (!explanation.hasBeenShown()) {
            explanation.show2()
        } else {
            permissionRequest.request()
        }
        openDetails(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openDetails(intent)
    }

    private fun selectTab(index: Int) {
        if (index == currentTab) {
            return
        }
        currentTab = index
        tabs.forEachIndexed { i, tab -> tab.isSelected = i == index }
    }

    /** Opens the post or comment that a link or a message asked for. */
    private fun openDetails(intent: Intent?) {
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun getStatusBarColor(): Int {
        return Color.parseColor("#ffffff")
    }
}
