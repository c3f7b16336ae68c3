package com.dalneno.android.wefun

import android.content.Intent
import android.graphics.Color
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalneno.android.common.BaseActivity
import com.dalneno.android.wefun.module.home.fragment.HomeFragment
import com.dalneno.android.wefun.action.WefunActionHandler
import com.dalneno.android.wefun.module.my.fragment.MyFragment
import com.dalneno.android.wefun.module.post.activity.CommentDetailsActivity
import com.dalneno.android.wefun.module.post.activity.PostDetailsActivity
import com.dalneno.android.wefun.module.upload.UploadActivity
import com.dalneno.executor.TaskExecutor
import com.ixretra.core.AdManager
import com.vellano.stat.core.db.EventDatabase
import com.vellano.stat.upload.StatReporter
import com.dalneno.android.wefun.permission.DefaultPermissionRequest
import com.dalneno.android.wefun.permission.PermissionExplanationDialog

/**
 * The launcher screen: the home feed and "My" tabs, and the publish button. Links and messages open
 * a post or a comment through it with the Long extras "key_post_id" and "key_comment_id".
 */
class MainActivity : BaseActivity() {
    companion object {
        /** The splash ad's place, also its page in the ad show stats. */
        const val SPLASH_PLACE_ID = "1"
    }

    private var splashContainer: FrameLayout? = null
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
            explanation.show()
        } else {
            permissionRequest.request()
        }
        if (savedInstanceState == null) {
            openDetails(intent)
            showSplashAd()
        }
    }

    /** The splash ad covers the main screen until it is skipped, closed, clicked or times out. */
    private fun showSplashAd() {
        val container = FrameLayout(this)
        addContentView(container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        splashContainer = container
        AdManager.show(this, container, null, SPLASH_PLACE_ID, SplashAdListener())
    }

    private inner class SplashAdListener : AdManager.AdListener {
        private val sessionId = System.currentTimeMillis()
        private val pageId = SPLASH_PLACE_ID.toInt()

        override fun selectAd(context: Context, adInfos: List<AdManager.AdInfo>): AdManager.AdInfo? = adInfos.firstOrNull()

        override fun onAdShown(context: Context, adInfo: AdManager.AdInfo) {
            EventDatabase.getInstance(context).execSql(StatReporter.insertStartEventSql(pageId, 0, adInfo.adId,
                    adInfo.adType, sessionId, 0, System.currentTimeMillis()))
        }

        override fun onAdClicked(context: Context, adInfo: AdManager.AdInfo) {
            WefunActionHandler(adInfo.landingUrl).apply { payload = adInfo }.execute()
            handOn(context)
        }

        override fun onAdSkipped(context: Context, adInfo: AdManager.AdInfo?) = handOn(context)

        override fun onAdClosed(context: Context, adInfo: AdManager.AdInfo?) = handOn(context)

        override fun onAdFinished(context: Context, adInfo: AdManager.AdInfo?) = handOn(context)

        /** Uncovers the main screen, ends the shown ad's stat row and sends the page's stats. */
        private fun handOn(context: Context) {
            runOnUiThread {
                val container = splashContainer ?: return@runOnUiThread
                splashContainer = null
                (container.parent as? ViewGroup)?.removeView(container)
                AdManager.release()
                TaskExecutor.executeConcurrently {
                    EventDatabase.getInstance(context).execSql(StatReporter.updateEndTimeSql(pageId, sessionId, System.currentTimeMillis()))
                    StatReporter.uploadEvents(context, true, pageId)
                }
            }
        }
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
        showTabFragment(index)
    }

    /** Shows the tab's page in main_container, adding it on first use, and hides the other tabs' pages. */
    private fun showTabFragment(index: Int) {
        val tag = "main_tab_$index"
        val transaction = supportFragmentManager.beginTransaction()
        supportFragmentManager.fragments.filter { it.tag?.startsWith("main_tab_") == true && it.tag != tag }
                .forEach { transaction.hide(it) }
        val shown = supportFragmentManager.findFragmentByTag(tag)
        if (shown != null) {
            transaction.show(shown)
        } else {
            createTabFragment(index)?.let { transaction.add(R.id.main_container, it, tag) }
        }
        transaction.commit()
    }

    private fun createTabFragment(index: Int): Fragment? = when (index) {
        0 -> HomeFragment()
        1 -> MyFragment()
        else -> null
    }

    /** Opens the post or comment that a link or a message asked for. */
    private fun openDetails(intent: Intent?) {
        val extras = intent?.extras ?: return
        if (extras.containsKey("key_post_id")) {
            startActivity(Intent(this, PostDetailsActivity::class.java).putExtra("key_post_id", extras.getLong("key_post_id")))
        } else if (extras.containsKey("key_comment_id")) {
            startActivity(Intent(this, CommentDetailsActivity::class.java).putExtra("key_comment_id", extras.getLong("key_comment_id")))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun getStatusBarColor(): Int {
        return Color.parseColor("#ffffff")
    }
}
