/*
 * A minimal user record holding an id, a name and an icon. It is parcelled as one long followed by
 * two strings, in the same order the Parcel constructor reads them. Post writes it right after a
 * presence flag and reads it back only when that flag is nonzero, so the record itself holds no
 * flag of its own.
 */
package com.dalneno.android.wefun.comment

import android.os.Parcel
import android.os.Parcelable

class SimpleUser(
        var userId: Long = -1L,
        var userName: String = "",
        var userIcon: String = ""
) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString(),
            parcel.readString()
    )

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Equal only when the id, name and icon all match, unlike Post, which compares ids alone.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SimpleUser) return false

        return userId == other.userId &&
                userName == other.userName &&
                userIcon == other.userIcon
    }

    /**
     * Combines the three field hashes with factor 31, in the order that equals checks them.
     */
    override fun hashCode(): Int {
        var result = userId.hashCode()
        result = 31 * result + userName.hashCode()
        result = 31 * result + userIcon.hashCode()
        return result
    }

    /**
     * This order, a long then two strings, must match the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.also {
            it.writeLong(userId)
            it.writeString(userName)
            it.writeString(userIcon)
        }
    }

    override fun toString(): String {
        return "SimpleUser(userId=$userId, userName=$userName, userIcon=$userIcon)"
    }

    companion object CREATOR : Parcelable.Creator<SimpleUser> {
        override fun createFromParcel(parcel: Parcel): SimpleUser {
            return SimpleUser(parcel)
        }

        override fun newArray(size: Int): Array<SimpleUser?> {
            return arrayOfNulls(size)
        }
    }


}
