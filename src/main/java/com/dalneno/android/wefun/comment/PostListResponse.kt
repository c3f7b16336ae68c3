/*
 * Carries one page of posts and a flag that says whether more pages follow. Two responses are
 * equal only when both fields match, and the post lists are compared item by item through
 * Post.equals, which uses ids alone.
 */
package com.dalneno.android.wefun.comment

class PostListResponse(
        var posts: ArrayList<Post> = ArrayList(),
        var hasNext: Boolean = false
) {
    fun hasNext(): Boolean = hasNext

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is PostListResponse) return false

        if (posts != other.posts) return false
        if (hasNext != other.hasNext) return false

        return true
    }

    override fun hashCode(): Int {
        var result = posts.hashCode()
        // Multiplies the list's hash by 31 and adds 1 for true or 0 for false.
        result = 31 * result + if (hasNext) 1 else 0
        return result
    }

    override fun toString(): String {
        return "PostListResponse(posts=$posts, hasNext=$hasNext)"
    }


}
