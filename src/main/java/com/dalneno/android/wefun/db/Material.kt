/*
 * Stores a post or comment the user published as a Room row and converts a row back into a Post.
 */
package com.dalneno.android.wefun.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dalneno.android.common.util.MediaFiles
import com.dalneno.android.wefun.comment.MediaType
import com.dalneno.android.wefun.comment.Post
import com.dalneno.android.wefun.comment.Resource
import com.dalneno.android.wefun.comment.ResourceType
import com.dalneno.android.wefun.comment.SimpleUser
import com.dalneno.android.wefun.login.LoginAuthen

@Entity
data class Material(
        @PrimaryKey val materialId: String,
        val createTime: Long = System.currentTimeMillis(),
        val content: String?,//发布的帖子或评论的内容
        val topicId: String?,//如果是评论则是帖子的id.
        val opType: Int,
        val postId: Long?,
        val parentCommentId: Long?,
        val userIdToAt: Long?,
        val paths: String?,
        val covers: String?,
        val zipFile: String = "",
        val userId: Long,
        var status: Int = 0,
        val fileId: String = ""
) {
    /**
     * The post's user is the currently logged-in user, not this row's userId. With nobody logged
     * in, post.user is not assigned.
     */
    fun toPost(): Post {
        val post = Post()
        post.tempId = materialId
        post.time = createTime
        post.desc = content
        post.status = status
        LoginAuthen.instance.currentUser?.let {
            post.user = SimpleUser(it.userId, it.nickName ?: "", it.smallFaceIcon ?: "")
        }
        // Null or blank paths leave post.resources unassigned. Otherwise covers must be non-null
        // and have at least as many "|" entries as paths, since each index is read from both
        // lists; paths "x|y" with covers "cx|cy" yield two resources with thumbnails cx and cy.
        if(paths != null && !paths.isNullOrBlank()){
            val pathList = paths.split("|")
            val coverList = covers!!.split("|")
            val resList = arrayListOf<Resource>()
            for(i in pathList.indices){
                val path = pathList[i]
                val cover = coverList[i]
                // A path whose lowercased form ends with MediaFiles' mp4Suffix becomes VIDEO, and
                // any other path becomes PIC. picType is MediaType.PIC either way.
                val res =  Resource(resType = if(path.toLowerCase().endsWith(MediaFiles.instance.mp4Suffix)) ResourceType.VIDEO else ResourceType.PIC, picType = MediaType.PIC, downloadLink = path, thumbLink = cover)
                resList.add(res)
            }
            post.resources = resList
        }
        return post
    }
}
