/*
 * Holds a top-level comment on a post and moves it across a Parcel, including its counters,
 * attached resources, nested replies and the content it answers. writeToParcel emits the fields in
 * constructor order, and each nullable object or list is preceded by an int presence flag. The
 * CREATOR companion reads them back by position in that same order, so adding or moving a field
 * means editing the constructor, the writer and the reader together. Identity for equals and
 * hashCode comes from id alone.
 */
package com.dalneno.android.wefun.comment

import android.os.Parcel
import android.os.Parcelable

class Comment constructor(
    override var id: Long = -1,
    var tempId: String? = null,
    var parentId: Long = -1,
    var postId: Long = -1,
    var user: SimpleUser? = null,
    var time: Long = -1L,
    var content: String? = null,
    override var resources: ArrayList<Resource>? = null,
    override var shareNum: Int = 0,
    var replyNum: Int = 0,
    override var voteType: LikeState = LikeState.NONE,
    override var likeNum: Int = 0,
    override var unlikeNum: Int = 0,
    var replyToUser: SimpleUser? = null,
    var childComments: ArrayList<ChildComment>? = null,
    var parentContent: ParentContent? = null
) : Parcelable, CommentItem {

    override val itemType: TargetType
        get() = TargetType.COMMENT

    /**
     * Two comments with the same id are equal even if every other field differs, and comments
     * still at the default id of -1 all compare equal to each other. hashCode below also uses only
     * id, which keeps the equals/hashCode contract.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Comment) {
            return id == other.id
        }
        return false
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Joins each resource's downloadLink with "|", adding the separator only once the builder
     * already holds text. Links "a" and "b" give "a|b"; a null list gives an empty string.
     */
    fun getResourceNames(): String {
        if (this.resources != null) {
            val res = StringBuilder()
            for (resource in this.resources!!) {
                if (res.isNotEmpty()) {
                    res.append("|")
                    res.append(resource.downloadLink)
                } else {
                    res.append(resource.downloadLink)
                }
            }
            return res.toString()
        }
        return ""
    }

    /**
     * Uses the same joining as getResourceNames, but over each resource's thumbLink.
     */
    fun getResourceTypes(): String {
        if (this.resources != null) {
            val res = StringBuilder()
            for (resource in this.resources!!) {
                if (res.isNotEmpty()) {
                    res.append("|")
                    res.append(resource.thumbLink)
                } else {
                    res.append(resource.thumbLink)
                }
            }
            return res.toString()
        }
        return ""
    }

    override fun toString(): String {
        return "Comment(id=$id, tempId=$tempId, parentId=$parentId, postId=$postId, user=$user, time=$time, content=$content, resources=$resources, shareNum=$shareNum, replyNum=$replyNum, voteType=$voteType, likeNum=$likeNum, unlikeNum=$unlikeNum, replyToUser=$replyToUser, childComments=$childComments, parentContent=$parentContent)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(tempId)
        parcel.writeLong(parentId)
        parcel.writeLong(postId)
        user?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)

        parcel.writeLong(time)
        parcel.writeString(content)
        // A list is written as flag 1, then its size, then each element, while a null list is a
        // single 0. Null and empty therefore stay distinct after reading, because an empty list
        // writes 1 and then 0.
        resources?.let { list ->
            parcel.writeInt(1)
            parcel.writeInt(list.size)
            for (res in list) {
                res.writeToParcel(parcel, 0)
            }
        } ?: parcel.writeInt(0)

        parcel.writeInt(shareNum)
        parcel.writeInt(replyNum)
        // Written as the enum name and restored in createFromParcel with LikeState.valueOf.
        parcel.writeString(voteType.name)
        parcel.writeInt(likeNum)
        parcel.writeInt(unlikeNum)
        replyToUser?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        childComments?.let { list ->
            parcel.writeInt(1)
            parcel.writeInt(list.size)
            for (child in list) {
                // Children are ChildComment, not Comment, and are read back with ChildComment.CREATOR.
                child.writeToParcel(parcel, 0)
            }
        } ?: parcel.writeInt(0)
        parentContent?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
    }

    companion object CREATOR : Parcelable.Creator<Comment> {
        override fun createFromParcel(parcel: Parcel): Comment {
            // The arguments are positional and must match both the constructor's parameter order
            // and the write order. Each readInt presence flag is consumed just before the object
            // it guards.
            return Comment(
                parcel.readLong(),
                parcel.readString(),
                parcel.readLong(),
                parcel.readLong(),
                if (parcel.readInt() != 0) SimpleUser.CREATOR.createFromParcel(parcel) else null,
                parcel.readLong(),
                parcel.readString(),
                if (parcel.readInt() != 0) {
                    // The size read here sets both the ArrayList capacity and the number of
                    // Resource.CREATOR calls; for example, a size of 3 reads three Resource
                    // records from the stream.
                    val res_size = parcel.readInt()
                    ArrayList<Resource>(res_size).apply { repeat(res_size) { this.add(Resource.CREATOR.createFromParcel(parcel)) } }
                } else null,
                parcel.readInt(),
                parcel.readInt(),
                LikeState.valueOf(parcel.readString() as String),
                parcel.readInt(),
                parcel.readInt(),
                if (parcel.readInt() != 0) SimpleUser.CREATOR.createFromParcel(parcel) else null,
                if (parcel.readInt() != 0) {
                    val child_size = parcel.readInt()
                    ArrayList<ChildComment>(child_size).apply { repeat(child_size) { this.add(ChildComment.CREATOR.createFromParcel(parcel)) } }
                } else null,
                if (parcel.readInt() != 0) ParentContent.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<Comment?> {
            return arrayOfNulls(size)
        }
    }
}
