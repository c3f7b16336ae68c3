/*
 * Holds one post's data (author, text, attached media, counters, vote and review state) and moves
 * it through Android Parcels. writeToParcel and the Parcel constructor must agree on field order
 * and types. Each nullable nested object (user, resources, hotComment) is preceded by an int flag,
 * 1 or 0, and enum fields travel as their name strings. The CREATOR companion lets the framework
 * rebuild posts and arrays of posts. Equality and hashing use the id alone.
 */
package com.dalneno.android.wefun.comment

import android.os.Parcel
import android.os.Parcelable

class Post(
        override var id: Long = -1L,
        var tempId: String? = null,
        var user: SimpleUser? = null,
        var time: Long = -1L,
        var title: String? = null,
        var desc: String? = null,
        override var resources: ArrayList<Resource>? = null,
        override var shareNum: Int = 0,
        var commentNum: Int = 0,
        override var voteType: LikeState = LikeState.NONE,
        override var likeNum: Int = 0,
        override var unlikeNum: Int = 0,
        var topicId: Int = 0,
        var topicName: String? = null,
        var hotComment: ChildComment? = null,
        var checkState: ReviewStatus = ReviewStatus.NONE,
        var denyCheckTimeStamp: Long = -1L,
        var denyReason: String = "",
        var status: Int = 0
) : Parcelable, CommentItem {
    /**
     * Reads values in exactly the order writeToParcel writes them. For example, a post with a null
     * user has a 0 written right after tempId, so readInt returns 0, the SimpleUser read is
     * skipped, and the next readLong yields time.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString(),
            if (parcel.readInt() != 0) SimpleUser.CREATOR.createFromParcel(parcel) else null,
            parcel.readLong(),
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() != 0) {
                // elements are written back to back, without per-item markers
                val size = parcel.readInt()
                // The list is presized to the count written before the items. A count of 0 gives
                // an empty, non-null list, which differs from the null case, where only the 0 flag
                // is written.
                ArrayList<Resource>(size).also { list ->
                    repeat(size) { list.add(Resource.CREATOR.createFromParcel(parcel)) }
                }
            } else null,
            parcel.readInt(),
            parcel.readInt(),
            LikeState.valueOf(parcel.readString()),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            if (parcel.readInt() != 0) ChildComment.CREATOR.createFromParcel(parcel) else null,
            ReviewStatus.valueOf(parcel.readString()),
            parcel.readLong(),
            parcel.readString(),
            parcel.readInt()
    )

    /**
     * Tells CommentItem consumers that this item is a post.
     */
    override val itemType: TargetType
        get() = TargetType.POST

    /**
     * True only when status is exactly 3. Every other value, including the default 0, reads as not
     * published.
     */
    val isStatusPublished: Boolean
        get() = status == 3

    /** The post id under the name the share code reads. */
    val postId: Long
        get() = id

    /**
     * Posts with the same id are equal even when every other field differs, so two posts still
     * holding the default id -1 also compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Post) return false
        return id == other.id
    }

    /**
     * Hashes only the id to match equals, so a post's hash does not change when its counters or
     * text change.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order here is the contract for the Parcel constructor. Adding or moving a
        // field means changing both places at the same position.
        dest.also {
            it.writeLong(id)
            it.writeString(tempId)
            if (user != null) {
                it.writeInt(1)
                // The user writes its own fields directly, with no class name, so the reader must
                // already know to use SimpleUser.CREATOR.
                user!!.writeToParcel(it, 0)
            } else {
                it.writeInt(0)
            }
            it.writeLong(time)
            it.writeString(title)
            it.writeString(desc)
            if (resources != null) {
                it.writeInt(1)
                // The size is written before the items. For example, two resources write 1, then
                // 2, then all of the first resource's fields, then the second's.
                it.writeInt(resources!!.size)
                resources!!.forEach {
                    // Here `it` is the list element, which shadows the outer parcel, so the
                    // element writes itself into dest explicitly.
                    it.writeToParcel(dest, 0)
                }
            } else {
                it.writeInt(0)
            }
            it.writeInt(shareNum)
            it.writeInt(commentNum)
            it.writeString(voteType.name)
            it.writeInt(likeNum)
            it.writeInt(unlikeNum)
            it.writeInt(topicId)
            it.writeString(topicName)
            if (hotComment != null) {
                it.writeInt(1)
                hotComment!!.writeToParcel(it, 0)
            } else {
                it.writeInt(0)
            }
            // Like voteType, the review state is written as its constant name and is read back
            // with valueOf.
            it.writeString(checkState.name)
            it.writeLong(denyCheckTimeStamp)
            it.writeString(denyReason)
            it.writeInt(status)
        }
    }

    override fun toString(): String {
        return "Post(id=$id, tempId=$tempId, user=$user, time=$time, title=$title" +
                ", desc=$desc, resources=$resources, shareNum=$shareNum, commentNum=$commentNum" +
                ", voteType=$voteType, likeNum=$likeNum, unlikeNum=$unlikeNum, topicId=$topicId" +
                ", topicName=$topicName, hotComment=$hotComment, checkState=$checkState, denyCheckTimeStamp=$denyCheckTimeStamp" +
                ", denyReason=$denyReason, status=$status)"
    }

    companion object CREATOR : Parcelable.Creator<Post> {
        override fun createFromParcel(parcel: Parcel): Post {
            return Post(parcel)
        }

        override fun newArray(size: Int): Array<Post?> {
            return arrayOfNulls(size)
        }
    }
}
