/*
 * A two-value read/unread marker that parcels itself as its constant name rather than its code.
 * createFromParcel turns the name back with valueOf, so renaming a constant makes parcels written
 * under the old name unreadable.
 */
package com.dalneno.android.wefun.comment

import android.os.Parcel
import android.os.Parcelable

enum class ReadState(private val code: Int) : Parcelable {

    UNREAD(0), READ(1);

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.also {
            it.writeString(this.name)
        }
    }

    companion object CREATOR : Parcelable.Creator<ReadState> {
        override fun createFromParcel(parcel: Parcel): ReadState {
            return ReadState.valueOf(parcel.readString())
        }

        override fun newArray(size: Int): Array<ReadState?> {
            return arrayOfNulls(size)
        }
    }
}
