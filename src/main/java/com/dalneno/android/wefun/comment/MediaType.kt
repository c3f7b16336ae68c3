/*
 * Maps a numeric media code to one of four media kinds, and carries a kind through a Parcel so
 * that the reading side rebuilds the same constant through the nested creator.
 */
package com.dalneno.android.wefun.comment

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelled by constant name, not by value. The value field is the numeric code that fromCode
 * maps back.
 */
enum class MediaType(val value: Int) : Parcelable {
    NONE(0),
    PIC(1),
    GIF(2),
    LONG_PIC(3);

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = MediaTypeCreator()
        /**
         * Any code other than 1, 2 or 3 falls back to NONE, so 0, -1 and 99 all give NONE; each
         * branch compares against the enum's own value field rather than a literal.
         */
        fun fromCode(value: Int): MediaType {
            return when (value) {
                PIC.value -> PIC
                GIF.value -> GIF
                LONG_PIC.value -> LONG_PIC
                else ->
                    NONE
            }
        }
    }

    class MediaTypeCreator : Parcelable.Creator<MediaType> {
        override fun createFromParcel(parcel: Parcel): MediaType {
            return MediaType.valueOf(parcel.readString())
        }

        override fun newArray(size: Int): Array<MediaType?> {
            return arrayOfNulls(size)
        }
    }
}
