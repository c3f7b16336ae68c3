/*
 * Describes one media attachment: its id, three links, resource kind, media type, thumbnail size,
 * play count and length. It is parcelled field by field, with enums written as names. Unlike Post,
 * it compares and hashes on every field, so two copies of the same resource with different play
 * counts are not equal.
 */
package com.dalneno.android.wefun.comment

import android.os.Parcel
import android.os.Parcelable

/**
 * thumbLink is the only nullable link. The other two default to an empty string.
 */
class Resource(
        var resId: Long = -1,
        var thumbLink: String? = "",
        var previewLink: String = "",
        var downloadLink: String = "",
        var resType: ResourceType = ResourceType.NONE,
        var picType: MediaType = MediaType.NONE,
        var thumbWidth: Int = 0,
        var thumbHeight: Int = 0,
        var playNum: Int = 0,
        var videoTime: Int = 0
) : Parcelable {
    /**
     * Reads in writeToParcel's order: one long, three strings, two enum names, then four ints.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            ResourceType.valueOf(parcel.readString()),
            MediaType.valueOf(parcel.readString()),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt()) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Resource) return false

        // Needs all ten fields to match. thumbLink uses Kotlin's null-safe ==, so two null links
        // are equal.
        return resId == other.resId &&
                thumbLink == other.thumbLink &&
                previewLink == other.previewLink &&
                downloadLink == other.downloadLink &&
                resType == other.resType &&
                picType == other.picType &&
                thumbWidth == other.thumbWidth &&
                thumbHeight == other.thumbHeight &&
                playNum == other.playNum &&
                videoTime == other.videoTime
    }

    /**
     * Each step multiplies by 31 and adds the next field's hash, in the same field order that
     * equals checks.
     */
    override fun hashCode(): Int {
        var result = resId.hashCode()
        // A null thumbLink adds 0, matching the null-tolerant comparison in equals.
        result = 31 * result + (thumbLink?.hashCode() ?: 0)
        result = 31 * result + previewLink.hashCode()
        result = 31 * result + downloadLink.hashCode()
        result = 31 * result + resType.hashCode()
        result = 31 * result + picType.hashCode()
        result = 31 * result + thumbWidth.hashCode()
        result = 31 * result + thumbHeight.hashCode()
        result = 31 * result + playNum.hashCode()
        result = 31 * result + videoTime.hashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.also {
            it.writeLong(resId)
            // writeString accepts null, so a null thumbLink is read back as null.
            it.writeString(thumbLink)
            it.writeString(previewLink)
            it.writeString(downloadLink)
            // Both enums are written by name, and the constructor parses them with valueOf.
            it.writeString(resType.name)
            it.writeString(picType.name)
            it.writeInt(thumbWidth)
            it.writeInt(thumbHeight)
            it.writeInt(playNum)
            it.writeInt(videoTime)
        }
    }

    /**
     * The text begins with "Res", not the class name.
     */
    override fun toString(): String {
        return "Res(resId=$resId, thumbLink=$thumbLink, previewLink=$previewLink" +
                ", downloadLink=$downloadLink, resType=$resType, picType=$picType, thumbWidth=$thumbWidth" +
                ", thumbHeight=$thumbHeight, playNum=$playNum, videoTime=$videoTime)"
    }

    companion object CREATOR : Parcelable.Creator<Resource> {
        override fun createFromParcel(parcel: Parcel): Resource {
            return Resource(parcel)
        }

        override fun newArray(size: Int): Array<Resource?> {
            return arrayOfNulls(size)
        }
    }


}
