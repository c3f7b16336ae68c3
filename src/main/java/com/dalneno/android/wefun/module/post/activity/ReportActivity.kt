/*
 * Hosts the report fragment in the shared container with a white status bar and passes the
 * launching intent's extras as its arguments.
 */
package com.dalneno.android.wefun.module.post.activity

import android.graphics.Color
import android.os.Bundle
import com.dalneno.android.common.BaseActivity
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.post.browse.ReportFragment

/**
 * Description : Report
 */
class ReportActivity : BaseActivity() {
    private val reportFragment = ReportFragment()

    override fun getStatusBarColor(): Int = Color.parseColor("#ffffff")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common)
        // Skipped after recreation, because the FragmentManager re-adds the saved fragment itself
        // and adding it here would stack a duplicate.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            reportFragment.arguments = intent.extras
            transaction.add(R.id.common_fragment_container, reportFragment, "report")
            transaction.commit()
        }
    }
}
