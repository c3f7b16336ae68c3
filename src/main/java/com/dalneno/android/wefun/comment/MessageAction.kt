/*
 * Holds one action string and its target content, and writes them to a Parcel as a fixed pair that
 * the nested creator reads back in the same order. Equality and hashing cover both fields, so two
 * actions with the same strings match when MessageItem compares its action lists.
 */
package com.dalneno.android.wefun.comment

import android.os.Parcel
import android.os.Parcelable

/**
 * Element of the action list inside a MessageItem parcel. It writes exactly two strings, and MessageItem
 * reads each element by calling this creator in turn.
 */
class MessageAction(
        var action: String? = "",
        var targetContent: String = ""
) : Parcelable {
    companion object{
        @JvmField
        val CREATOR = MessageActionCreator()
    }

    /**
     * The order here, action then targetContent, must match the read order in createFromParcel, or
     * the two values would come back swapped.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(action)
        parcel.writeString(targetContent)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MessageAction) return false

        if (action != other.action) return false
        if (targetContent != other.targetContent) return false

        return true
    }

    override fun hashCode(): Int {
        var result = action?.hashCode() ?: 0
        result = 31 * result + targetContent.hashCode()
        return result
    }

    override fun toString(): String {
        return "MessageAction(action=$action, targetContent=$targetContent)"
    }

    class MessageActionCreator : Parcelable.Creator<MessageAction>{
        override fun createFromParcel(parcel: Parcel): MessageAction {
            // Arguments are evaluated left to right, so the first string read becomes action and
            // the second becomes targetContent.
            return MessageAction(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<MessageAction?> {
            return arrayOfNulls(size)
        }

    }
}
