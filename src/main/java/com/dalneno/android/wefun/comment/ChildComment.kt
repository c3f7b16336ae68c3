/*
 * Models a reply nested under a comment and moves it across a Parcel. Only id, user, content,
 * mediaType and replyUser carry data. The CommentItem counters, vote state and resources are
 * fixed, so through the shared interface a reply always reports zero counts, no vote and no
 * resources. writeToParcel and ChildCommentCreator.createFromParcel must stay in lockstep, because
 * the Parcel holds only an ordered run of values and no field names.
 */
package com.dalneno.android.wefun.comment

import android.os.Parcel
import android.os.Parcelable

class ChildComment(override var id: Long = -1L,
              var user: SimpleUser? = null,
              var content: String? = null,
              var mediaType: ResourceType = ResourceType.NONE,
              var replyUser: SimpleUser? = null) : Parcelable, CommentItem {
    override val itemType: TargetType
        get() = TargetType.CHILD_COMMENT
    /**
     * The setter discards the value, so the getter keeps returning 0 whatever a caller assigns.
     */
    override var shareNum: Int
        get() = 0
        set(value) {}
    override var likeNum: Int
        get() = 0
        set(value) {}
    override var unlikeNum: Int
        get() = 0
        set(value) {}
    override var voteType: LikeState
        get() = LikeState.NONE
        set(value) {}
    override val resources: ArrayList<Resource>?
        get() = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        // Each nullable user is written as an int flag: 1 followed by the user's own fields, or a
        // single 0 for null. The reader checks the same flag before it calls SimpleUser.CREATOR.
        user?.let {
            parcel.writeInt(1)
            user!!.writeToParcel(parcel, 0)
        } ?: run {
            parcel.writeInt(0)
        }
        parcel.writeString(content)
        // Stored by enum name and read back with ResourceType.valueOf, which throws if the name no
        // longer matches a constant.
        parcel.writeString(mediaType.name)

        replyUser?.let {
            parcel.writeInt(1)
            replyUser!!.writeToParcel(parcel, 0)
        } ?: run {
            parcel.writeInt(0)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChildComment> = ChildComment.ChildCommentCreator()
    }

    class ChildCommentCreator : Parcelable.Creator<ChildComment> {
        override fun createFromParcel(`in`: Parcel): ChildComment {
            // Named arguments are evaluated in source order: id, user flag, user, content,
            // mediaType, reply flag, reply user. This mirrors writeToParcel, so keep the arguments
            // in this order.
            val comment = ChildComment(id = `in`.readLong(), user = (if (`in`.readInt() == 0) null else SimpleUser.CREATOR.createFromParcel(`in`))
                    , content = `in`.readString(), mediaType = ResourceType.valueOf(`in`.readString()!!),
                    replyUser = if (`in`.readInt() == 0) null else SimpleUser.CREATOR.createFromParcel(`in`))
            return comment
        }

        override fun newArray(size: Int): Array<ChildComment?> {
            return arrayOfNulls(size)
        }

    }
}
