package com.dalneno.android.wefun.comment

/**
 * One page of comments. hasNext defaults to false, meaning no further page.
 */
data class CommentListResponse(
    val list: ArrayList<Comment2> = ArrayList<Comment2>(),
    var hasNext: Boolean = false
)
