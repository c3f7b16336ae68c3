/*
 * Describes one publish request: its text, tags, visibility, comment-related ids, attached media
 * and topic. It travels between components as a Parcelable. The status code, also exposed as
 * eventId, comes from the first media item and marks a video, image or text-only post.
 * writeToParcel and createFromParcel must handle fields in exactly the same order, and the
 * nullable list and topic are each preceded by a 1/0 presence flag.
 */
package com.dalneno.android.wefun.module.upload

import android.os.Parcel
import android.os.Parcelable
import com.dalneno.android.wefun.module.upload.file.PublishService

data class UploadInfo(val tempId: String = "",
                      val desc: String? = "",
                      val tagIds: String? = null,
                      val isOpen: Boolean = true,
                      val opType: Int,
                      val resIdOfComment: String? = null,
                      val parentCommentId: String? = null,
                      val userIdToAt: String? = null,
                      val hasVideo: Boolean = false,
                      val materials: ArrayList<MediaItem>? = null,
                      val topic: Category.Topic? = null,
                      val runInDaemon: Boolean = false,
                      ) : Parcelable {
    val eventId: Int
        get() = getStatusCode()

    // 10000108: video post, 10000107: image post, 10000106: text-only post
    fun getStatusCode() = if (!materials.isNullOrEmpty()) {
        // Only the first item decides the code. For example, a list that starts with an image and
        // is followed by a video yields 10000107.
        if (materials[0].mimeType in PublishService.videoMimeTypes || materials[0].isVideoPath()) 10000108
        else 10000107
    } else 10000106

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dst: Parcel, p1: Int) {
        dst.run {
            writeString(tempId)
            writeString(desc)
            writeString(tagIds)
            // Booleans are written as 1 or 0, and any non-zero int is read back as true.
            writeInt(if (isOpen) 1 else 0)
            writeInt(opType)
            writeString(resIdOfComment)
            writeString(parentCommentId)
            writeString(userIdToAt)
            writeInt(if (hasVideo) 1 else 0)
            // The presence flag comes first, then the size, then the items, so a null list and an
            // empty list stay distinct after the round trip.
            if (materials != null){
                writeInt(1)
                writeInt(materials.size)
                materials.forEach { it.writeToParcel(this, 0) }
            }else writeInt(0)
            if (null != topic) {
                writeInt(1)
                topic.writeToParcel(this, 0)
            } else writeInt(0)
            writeInt(if (runInDaemon) 1 else 0)
        }
    }

    companion object CREATOR : Parcelable.Creator<UploadInfo> {
        override fun createFromParcel(source: Parcel): UploadInfo {
            return source.run {
                val tempId = readString()
                val desc = readString()
                val tagIds = readString()
                val isOpen = readInt() != 0
                val optType = readInt()
                val resIdOfComment = readString()
                val parentCommentId = readString()
                val userIdToAt = readString()
                val hasVideo = readInt() != 0
                // A flag of zero leaves materials null, and no size or items are read.
                val flag = readInt()
                var materials: ArrayList<MediaItem>? = null
                if (0 != flag){
                    materials = arrayListOf()
                    val size = readInt()
                    for (i in 0 until size){
                        // Items are read in place from the same parcel, so each MediaItem must
                        // consume exactly what its own writeToParcel wrote, or every later field
                        // shifts.
                        materials.add(MediaItem.CREATOR.createFromParcel(source))
                    }
                }
                val topic = if (readInt() != 0) Category.Topic.CREATOR.createFromParcel(this) else null
                val runInDaemon = readInt() != 0
                // The arguments are positional and follow the constructor's order, which is also
                // the order in which the parcel was read.
                UploadInfo(tempId, desc, tagIds, isOpen, optType, resIdOfComment, parentCommentId, userIdToAt, hasVideo, materials, topic, runInDaemon)
            }
        }

        override fun newArray(size: Int): Array<out UploadInfo?> {
            return arrayOfNulls(size)
        }

    }
}
