/*
 * Holds a post id with its share, comment, like and unlike counts and vote state; id defaults to
 * -1.
 */
package com.dalneno.android.wefun.module.post.bus

import com.dalneno.android.wefun.comment.LikeState

data class PostRelatedInfo(
        val id: Long = -1L,
        val shareNum: Int = 0,
        val commentNum: Int = 0,
        val voteType: LikeState = LikeState.NONE,
        val likeNum: Int = 0,
        val unlikeNum: Int = 0
)
