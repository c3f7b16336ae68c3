package com.dalneno.android.wefun.module.post.bus

/**
 * 评论删除信息
 */
data class CommentDeleteInfo(val id: Long = -1)
