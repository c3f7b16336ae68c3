package com.dalneno.android.wefun.comment

/**
 * Fields shared across comment types so vote and share counters can be updated in one place.
 */
interface CommentItem {
    val itemId: Long
    var itemShareNum: Int
    var itemVoteType: LikeState
    val itemType: TargetType
    var itemLikeNum: Int
    val itemResources: ArrayList<Resource>?
    var itemUnlikeNum: Int
}
