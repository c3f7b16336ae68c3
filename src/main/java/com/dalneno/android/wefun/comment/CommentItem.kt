/*
 * Common contract for votable items carrying mutable share, like and unlike counts.
 */
package com.dalneno.android.wefun.comment

interface CommentItem {
    val id: Long
    var shareNum: Int
    var voteType: LikeState
    val itemType: TargetType
    var likeNum: Int
    val resources: ArrayList<Resource>?
    var unlikeNum: Int
}
