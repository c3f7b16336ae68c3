package com.dalneno.android.wefun

import android.view.View
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The HTTP library's own screen opens with the layout that R2 names by number. */
@RunWith(RobolectricTestRunner::class)
class HttpLibraryScreenTest {
    @Test
    fun opensWithItsLayout() {
        val activity = Robolectric.buildActivity(com.dalneno.http.MainActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<View>(R.id.main_tab_home))
    }
}
