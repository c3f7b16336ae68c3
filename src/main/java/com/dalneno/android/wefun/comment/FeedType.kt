/*
 * Enumerates feed categories with a numeric code and tag, parcelled by constant name alone.
 */
package com.dalneno.android.wefun.comment

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
enum class FeedType(val code: Int, val tag: String) : Parcelable {
    TYPE_NONE(-1, "none"),
    TYPE_RECOMMEND(0, "home_recommend"),
    TYPE_PIC(75004, "home_pic"),
    TYPE_VIDEO(75005, "home_video");

    companion object CREATOR : Parcelable.Creator<FeedType> {
        override fun createFromParcel(parcel: Parcel): FeedType {
            // Lookup is by name, so codes and tags never travel; an unknown name makes valueOf
            // throw, and a null string fails the cast.
            return FeedType.valueOf(parcel.readString() as String)
        }

        override fun newArray(size: Int): Array<FeedType?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.name)
    }
}
