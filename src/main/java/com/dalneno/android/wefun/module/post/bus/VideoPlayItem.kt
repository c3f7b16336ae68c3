package com.dalneno.android.wefun.module.post.bus

/**
 * 当前的视频状态信息
 */
data class VideoPlayItem(val videoId: Long, val position: Int, val duration: Int)
