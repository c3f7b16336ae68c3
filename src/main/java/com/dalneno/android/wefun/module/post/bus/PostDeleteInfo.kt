package com.dalneno.android.wefun.module.post.bus

/**
 * 帖子删除事件
 * */
data class PostDeleteInfo(val id: Long = -1)
