/*
 * Pairs a comment list, empty by default, with a mutable hasNext flag defaulting to false.
 */
package com.dalneno.android.wefun.comment

data class CommentListResponse(
    val list: ArrayList<Comment> = ArrayList<Comment>(),
    var hasNext: Boolean = false
)
