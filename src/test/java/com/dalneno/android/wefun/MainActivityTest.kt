package com.dalneno.android.wefun

import android.widget.TextView
import com.dalneno.android.common.config.prefs.ConfigPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** ConfigPrefs keeps the first application's preferences across tests of one sandbox: start unshown. */
    @Before
    fun forgetTheExplanation() {
        ConfigPrefs.getInstance(RuntimeEnvironment.getApplication()).preferences.edit().clear().commit()
    }

    @Test
    fun startsWithTabsAndThePermissionExplanation() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.application is AppApplication)
        assertEquals("首页", activity.findViewById<TextView>(R.id.main_tab_home).text.toString())
        assertEquals("我的", activity.findViewById<TextView>(R.id.main_tab_my).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.main_tab_home).isSelected)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
