/*
 * Lists the review states with their integer codes. The enum is parcelable: it writes the
 * constant's name and restores it with valueOf.
 */
package com.dalneno.android.wefun.comment

import android.os.Parcel
import android.os.Parcelable

public enum class ReviewStatus(val code: Int) : Parcelable {
    NONE(0), REVIEWING(1), REJECT(2), APPROVED(3);

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReviewStatus> = ReviewStatus.ReviewStatusCreator()

        /**
         * Maps a numeric code back to a state. Codes 1, 2 and 3 give their own states, while 0 or
         * any unlisted code, such as 7 or -1, falls back to NONE.
         */
        fun fromCode(code: Int): ReviewStatus {
            return if(code == REJECT.code) REJECT
            else if(code == APPROVED.code) APPROVED
            else if(code == REVIEWING.code) REVIEWING
            else NONE
        }
    }

    class ReviewStatusCreator :  Parcelable.Creator<ReviewStatus> {
        override fun createFromParcel(`in`: Parcel): ReviewStatus {
            return ReviewStatus.valueOf(`in`.readString()!!)
        }

        override fun newArray(size: Int): Array<ReviewStatus?> {
            return arrayOfNulls(size)
        }

    }


}
