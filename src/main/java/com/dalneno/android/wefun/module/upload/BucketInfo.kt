/*
 * Carries one bucket's id, name, cover and count across Android component boundaries as a
 * Parcelable. writeToParcel and the nested creator must stay in step, writing and reading the same
 * four fields in the same order.
 */
package com.dalneno.android.wefun.module.upload

import android.os.Parcel
import android.os.Parcelable

data class BucketInfo(val id: Int = -1, val buckName: String = "", val cover: String = "", val counts: Int = 0) :
        Parcelable {

    companion object {
        @JvmField
        val CREATOR = BucketInfoCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(buckName)
        dest.writeString(cover)
        dest.writeInt(counts)
    }

    class BucketInfoCreator : Parcelable.Creator<BucketInfo> {
        override fun createFromParcel(source: Parcel): BucketInfo {
            val id = source.readInt()
            val buckName = source.readString()
            val cover = source.readString()
            val counts = source.readInt()
            return BucketInfo(id, buckName, cover, counts)
        }

        override fun newArray(size: Int): Array<BucketInfo?> {
            return arrayOfNulls(size)
        }
    }
}
