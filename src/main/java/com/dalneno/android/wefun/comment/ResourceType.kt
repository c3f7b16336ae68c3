/*
 * Lists the kinds of resource, each with a numeric code. fromCode maps a code back to its
 * constant, while parcels carry the constant name. So the two lookups fail differently: an unknown
 * code becomes NONE, but an unknown name makes valueOf throw.
 */
package com.dalneno.android.wefun.comment

import android.os.Parcel
import android.os.Parcelable

enum class ResourceType(val code: Int) : Parcelable{
    NONE(0),
    PIC(75002),
    VIDEO(75003),
    COMMENT_PIC(75006),
    COMMENT_VIDEO(75007);

    companion object CREATOR : Parcelable.Creator<ResourceType> {

        /**
         * Matches the code against each constant. Any code not listed, such as 12345, returns NONE
         * instead of failing.
         */
        fun fromCode(code: Int): ResourceType {
            return when (code) {
                NONE.code -> NONE
                PIC.code -> PIC
                VIDEO.code -> VIDEO
                COMMENT_PIC.code -> COMMENT_PIC
                COMMENT_VIDEO.code -> COMMENT_VIDEO
                else -> NONE
            }
        }

        /**
         * Reads the name written by writeToParcel. valueOf throws IllegalArgumentException if the
         * name matches no constant.
         */
        override fun createFromParcel(parcel: Parcel): ResourceType {
            return ResourceType.valueOf(parcel.readString())
        }
        override fun newArray(size: Int): Array<ResourceType?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.also {
            it.writeString(this.name)
        }
    }
}
