/*
 * Sends playback and media-click analytics through BehaviorAnalytics and AppApplication event
 * logging. Video plays are queued in a process-wide list with addVideoStats and reported together
 * by endVideoStatistics. endVideoStatistics does not empty the queue, so callers use
 * clearVideoStats to stop entries being reported again.
 */
package com.dalneno.android.wefun.module.post.bus

import android.content.Context
import androidx.viewpager.widget.PagerAdapter
import com.dalneno.android.wefun.AppApplication
import com.dalneno.android.common.util.Logger
import com.dalneno.android.wefun.comment.CommentItem
import com.dalneno.android.wefun.module.post.adapter.MediaBrowseAdapter
import com.dalneno.android.wefun.module.post.adapter.VideoPagerAdapter
import com.dalneno.behavior.BehaviorAnalytics

object MediaStatistics {

    /**
     * Shared by every caller of this object; entries stay until clearVideoStats runs.
     */
    private val pendingVideoStats = ArrayList<VideoPlayItem>()

    fun reportMediaClick(context: Context, adapter: PagerAdapter?, mMediaList: ArrayList<CommentItem>, position: Int) {
        try {
            if (adapter is MediaBrowseAdapter) {
                // A bad index or a null resources list throws here and is caught below, so the
                // click event is then not logged.
                BehaviorAnalytics.recordDownload(context, mMediaList[0].resources!![position].resId)
                AppApplication.instance.logEvent(10000104, "pic")
            } else if (adapter is VideoPagerAdapter) {
                AppApplication.instance.logEvent(10000104, "video")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun clearVideoStats() {
        pendingVideoStats.clear()
    }

    fun addVideoStats(videoId: Long, position: Int, duration: Int) {
        pendingVideoStats.add(VideoPlayItem(videoId, position, duration))
    }

    fun endVideoStatistics(context: Context) {
        // With an empty queue, size is -1 and the range 0..-1 has no steps, so nothing is sent.
        val size = pendingVideoStats.size - 1
        for (i in 0..size) {
            val position = pendingVideoStats[i].position
            // The position is in seconds, the duration comes in milliseconds.
            val duration = pendingVideoStats[i].duration / 1000
            Logger.debug("endVideoStatistics = $i $position $duration")
            BehaviorAnalytics.recordPlaySeconds(context, pendingVideoStats[i].videoId, position)
            AppApplication.instance.logEvent(10000105, "1")
            // Integer math, e.g. position 40 and duration 120000 ms gives 120 s; 40*3 = 120 >= 120
            // logs "2", but 40 < 120 skips "3".
            if (position * 3 >= duration) { //播放时长超过总时长的三分之一
                AppApplication.instance.logEvent(10000105, "2")
            }
            if (position >= duration) { //完播
                AppApplication.instance.logEvent(10000105, "3")
            }
        }
    }
}
