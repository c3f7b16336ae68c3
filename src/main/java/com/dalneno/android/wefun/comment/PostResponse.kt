/*
 * Pairs a post with its comment list response. Equality uses Post.equals, which compares ids only,
 * together with CommentListResponse's own equals. hashCode combines the two hashes with factor 31
 * so it stays consistent with equals.
 */
package com.dalneno.android.wefun.comment

class PostResponse(
        var post: Post,
        var commentListResponse: CommentListResponse
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is PostResponse) return false

        if (post != other.post) return false
        if (commentListResponse != other.commentListResponse) return false

        return true
    }

    override fun hashCode(): Int {
        var result = post.hashCode()
        result = 31 * result + commentListResponse.hashCode()
        return result
    }

    override fun toString(): String {
        return "PostResponse(post=$post, commentListResponse=$commentListResponse)"
    }


}
