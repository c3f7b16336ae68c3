/*
 * Holds one message-centre entry, with sender details, read state, a timestamp and a nullable list
 * of actions, and carries it through a Parcel. writeToParcel emits fifteen fields in a fixed
 * order, and MessageCreator reads them back in that same order through the constructor's
 * positional arguments, so the two methods must change together. The two nullable fields that are
 * not strings, the action list and the time, each go behind a 1/0 presence flag. The companion
 * supplies the entrance-type constants and the type accessors, one of which is a constructor
 * default.
 */
package com.dalneno.android.wefun.comment

import android.os.Parcel
import android.os.Parcelable

class MessageItem(
        var messageId: Long = -1,
        var messageType: Int = -1,
        var messageAction: ArrayList<MessageAction>? = null,
        var messageContent: String? = "",
        var messageTitle: String? = "",
        var thumbUrl: String? = "",
        var readStatus: ReadState = ReadState.UNREAD,
        var messageTime: Long? = -1,
        var messageTimeText: String? = "",
        var uid: Long = 0,
        var nickName: String? = "",
        var userIcon: String? = "",
        var fromSourceId: Int = 0,
        var messageEntranceType: Int = fetchTypeText(),
        var messageExpandState: Int = 0
) : Parcelable {
    companion object Companion {
        private const val TYPE_TEXT = 0
        private var TYPE_IMAGE = 1
        private var TYPE_VIDEO = 2

        // messageEntranceType: a plain message, or the message centre's official / likes entry
        const val ENTRANCE_DEFAULT = TYPE_TEXT
        const val ENTRANCE_OFFICIAL = 1
        const val ENTRANCE_LIKE = 2

        /**
         * These accessors return 0, 1 and 2; fetchTypeText is the default for messageEntranceType,
         * giving the same 0 as ENTRANCE_DEFAULT.
         */
        fun fetchTypeText() = TYPE_TEXT
        fun fetchTypeImage() = TYPE_IMAGE
        fun fetchTypeVideo() = TYPE_VIDEO

        @JvmField
        val CREATOR = MessageCreator()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(messageId)
        parcel.writeInt(messageType)
        // A null list writes only the flag 0; otherwise it writes flag 1, the count, then each
        // MessageAction's two strings. An empty list writes 1 then 0 and reads back as an empty
        // list, not null.
        messageAction?.run {
            parcel.writeInt(1)
            parcel.writeInt(size)
            forEach { it.writeToParcel(parcel, 0) }
        } ?: run { parcel.writeInt(0) }
        parcel.writeString(messageContent)
        parcel.writeString(messageTitle)
        parcel.writeString(thumbUrl)
        // Read state travels as its constant name and is rebuilt with ReadState.valueOf on the
        // reading side, so the names must match on both ends.
        parcel.writeString(readStatus.name)
        // messageTime is a nullable Long, so it gets a presence flag: null writes just 0, while
        // 1700 writes 1 and then the long 1700.
        messageTime?.run {
            parcel.writeInt(1)
            parcel.writeLong(this)
        } ?: run {
            parcel.writeInt(0)
        }
        parcel.writeString(messageTimeText)
        parcel.writeLong(uid)
        parcel.writeString(nickName)
        parcel.writeString(userIcon)
        parcel.writeInt(fromSourceId)
        parcel.writeInt(messageEntranceType)
        parcel.writeInt(messageExpandState)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MessageItem) return false

        if (messageId != other.messageId) return false
        if (messageType != other.messageType) return false
        // List equality goes element by element through MessageAction.equals, so two items whose
        // actions match in the same order compare equal even when the lists are different objects.
        if (messageAction != other.messageAction) return false
        if (messageContent != other.messageContent) return false
        if (messageTitle != other.messageTitle) return false
        if (thumbUrl != other.thumbUrl) return false
        if (readStatus != other.readStatus) return false
        if (messageTime != other.messageTime) return false
        if (messageTimeText != other.messageTimeText) return false
        if (uid != other.uid) return false
        if (nickName != other.nickName) return false
        if (userIcon != other.userIcon) return false
        if (fromSourceId != other.fromSourceId) return false
        if (messageEntranceType != other.messageEntranceType) return false
        if (messageExpandState != other.messageExpandState) return false
        return true
    }

    override fun hashCode(): Int {
        var result = messageId.hashCode()
        result = 31 * result + messageType.hashCode()
        result = 31 * result + (messageAction?.hashCode() ?: 0)
        result = 31 * result + (messageContent?.hashCode() ?: 0)
        result = 31 * result + (messageTitle?.hashCode() ?: 0)
        result = 31 * result + (thumbUrl?.hashCode() ?: 0)
        result = 31 * result + readStatus.hashCode()
        result = 31 * result + (messageTime?.hashCode() ?: 0)
        result = 31 * result + (messageTimeText?.hashCode() ?: 0)
        result = 31 * result + uid.hashCode()
        result = 31 * result + (nickName?.hashCode() ?: 0)
        result = 31 * result + (userIcon?.hashCode() ?: 0)
        result = 31 * result + fromSourceId.hashCode()
        result = 31 * result + messageEntranceType.hashCode()
        result = 31 * result + messageExpandState.hashCode()
        return result
    }

    override fun toString(): String {
        return "Message(messageId=$messageId, messageType=$messageType, messageAction=$messageAction, messageContent=$messageContent, messageTitle=$messageTitle, thumbUrl=$thumbUrl, readStatus=$readStatus, messageTime=$messageTime, messageTimeText=$messageTimeText, uid=$uid, nickName=$nickName, userIcon=$userIcon, fromSourcId=$fromSourceId, messageEntranceType=$messageEntranceType, messageExpandState=$messageExpandState)"
    }

    class MessageCreator : Parcelable.Creator<MessageItem> {
        /**
         * Kotlin evaluates constructor arguments left to right, so each read below consumes the
         * parcel in the order writeToParcel wrote it; the argument position decides which field
         * each value lands in.
         */
        override fun createFromParcel(parcel: Parcel): MessageItem? {
            return MessageItem(
                    parcel.readLong(),
                    parcel.readInt(),
                    with(parcel) {
                        if (readInt() == 0) {
                            null
                        } else {
                            // element count, followed by the elements
                            var index = readInt()
                            ArrayList<MessageAction>(index).apply {
                                while (index != 0) {
                                    add(MessageAction.CREATOR.createFromParcel(parcel))
                                    --index
                                }
                            }
                        }
                    },
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    ReadState.valueOf(parcel.readString()),
                    with(parcel) {
                        // A flag of 0 yields null; any other flag reads the long that follows it.
                        when (parcel.readInt() == 0){
                            true -> null
                            false -> parcel.readLong()
                        }
                    },
                    parcel.readString(),
                    parcel.readLong(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt())
        }

        override fun newArray(size: Int): Array<MessageItem?> {
            return arrayOfNulls(size)
        }

    }

}
