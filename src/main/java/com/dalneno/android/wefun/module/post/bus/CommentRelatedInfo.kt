/*
 * Immutable holder for one comment's id, share count, vote state, and like and unlike counts, each
 * with a default.
 */
package com.dalneno.android.wefun.module.post.bus

import com.dalneno.android.wefun.comment.LikeState

data class CommentRelatedInfo(
        val id: Long = -1,
        val shareNum: Int = 0,
        val voteType: LikeState = LikeState.NONE,
        val likeNum: Int = 0,
        val unlikeNum: Int = 0
)
