package com.dalneno.android.common.util

/**
 * 视频元数据
 *
 * @property width 宽度
 * @property height 高度
 * @property rotation 旋转角度
 */
data class VideoMetadata(
        val width: Int = 0,
        val height: Int = 0,
        val rotation: Int = 0
)
