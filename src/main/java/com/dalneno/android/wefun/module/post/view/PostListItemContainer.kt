/*
 * List item container that, on page selection, records play time for the Post held in its tag and
 * fires a tracking event. Refresh is ignored.
 */
package com.dalneno.android.wefun.module.post.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.dalneno.behavior.BehaviorAnalytics
import com.dalneno.android.wefun.AppApplication
import com.dalneno.android.wefun.comment.Post
import com.dalneno.android.wefun.view.OnStateListener

class PostListItemContainer @JvmOverloads constructor(context: Context, set: AttributeSet? = null,
                                                      defStyleAttr: Int = 0)
    : RelativeLayout(context, set, defStyleAttr), OnStateListener {

    override fun onPageSelected(pos: Int) {
        if (tag == null || tag !is Post) {
            return
        }
        // Positions below 50 are skipped: pos 49 records nothing, while pos 50 records play time
        // and the event.
        if (pos < 50) {
            return
        }
        BehaviorAnalytics.recordPlayTime(AppApplication.instance.applicationContext, (tag as Post).id)
        AppApplication.instance.trackEvent(10000109, "")
    }

    override fun onRefresh() {
        // do nothing.
    }

}
