/*
 * Mutable profile summary holder; every field defaults to empty or zero.
 */
package com.dalneno.android.wefun.comment

data class UserOtherInfo(
        var userName: String = "",
        var userIcon: String = "",
        var postCount: Int = 0,
        var likeCount: Int = 0,
        var signature: String = ""
)
