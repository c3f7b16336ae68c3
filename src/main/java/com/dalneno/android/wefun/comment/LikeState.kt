/*
 * Three-way like state with a numeric code; it crosses process boundaries as a Parcelable by
 * writing its enum name and reading it back through valueOf, while fromCode maps stored ints back
 * to a state.
 */
package com.dalneno.android.wefun.comment

import android.os.Parcel
import android.os.Parcelable

enum class LikeState(val code: Int) : Parcelable {

    NONE(0),
    LIKE(1),
    UNLIKE(2);

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LikeState> = LikeStateCreator()

        /**
         * Unknown codes, for example 5 or -1, fall back to NONE rather than failing.
         */
        fun fromCode(code: Int): LikeState {
            return when (code) {
                LIKE.code -> LIKE
                UNLIKE.code -> UNLIKE
                else -> NONE
            }
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    class LikeStateCreator : Parcelable.Creator<LikeState> {
        override fun createFromParcel(source: Parcel): LikeState {
            return LikeState.valueOf(source.readString())
        }

        override fun newArray(size: Int): Array<LikeState?> {
            return arrayOfNulls(size)
        }
    }

}
