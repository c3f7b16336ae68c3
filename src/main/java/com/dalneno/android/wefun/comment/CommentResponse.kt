/*
 * Bundles one Comment with a CommentListResponse; both fields are required and non-null.
 */
package com.dalneno.android.wefun.comment

data class CommentResponse(
    val comment: Comment,
    val commentListResponse: CommentListResponse
)
