/*
 * Describes a parent object with a type, an id, a description, an optional list of Resource
 * entries and a deletion flag, and carries it through a Parcel. writeToParcel and
 * ParentContentCreator share one field order. The resource list sits behind a presence flag and a
 * count, and each element is parcelled by Resource's own writer and creator. Equality and hashing
 * take in all five fields.
 */
package com.dalneno.android.wefun.comment

import android.os.Parcel
import android.os.Parcelable

class ParentContent(
        var objectType: Int = 1,
        var id: Long = -1,
        var desc: String? = "",
        var resources: ArrayList<Resource>? = null,
        var isDeleted: Boolean = false
) : Parcelable {
    companion object{
        @JvmField
        val CREATOR = ParentContentCreator()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(objectType)
        parcel.writeLong(id)
        parcel.writeString(desc)
        // A null list writes only 0. A list of three writes 1, then 3, then three Resource
        // records. An empty list writes 1 then 0 and is restored as empty rather than null.
        resources?.run {
            parcel.writeInt(1)
            parcel.writeInt(size)
            forEach { it.writeToParcel(parcel, 0) }
        } ?: run { parcel.writeInt(0) }
        // The flag travels as 1 or 0; the reader treats any nonzero int as true.
        parcel.writeInt(if (isDeleted) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ParentContent) return false

        if (objectType != other.objectType) return false
        if (id != other.id) return false
        if (desc != other.desc) return false
        if (resources != other.resources) return false
        if (isDeleted != other.isDeleted) return false

        return true
    }

    override fun hashCode(): Int {
        var result = objectType.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + (desc?.hashCode() ?: 0)
        result = 31 * result + (resources?.hashCode() ?: 0)
        result = 31 * result + (if (isDeleted) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "ParentContent(objectType=$objectType, id=$id, desc=$desc, resources=$resources, isDeleted=$isDeleted)"
    }

    class ParentContentCreator : Parcelable.Creator<ParentContent> {
        override fun createFromParcel(parcel: Parcel): ParentContent {
            return ParentContent(
                    parcel.readInt(),
                    parcel.readLong(),
                    parcel.readString(),
                    with(parcel){
                        if (readInt() == 0) {
                            null
                        } else {
                            // element count, followed by the elements
                            var index = readInt()
                            // The count doubles as the initial capacity, and the loop stops when
                            // the count reaches zero, so a count of 0 gives an empty list.
                            ArrayList<Resource>(index).apply {
                                while (index != 0) {
                                    add(Resource.CREATOR.createFromParcel(parcel))
                                    --index
                                }
                            }
                        }
                    },
                    parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<ParentContent?> {
            return arrayOfNulls(size)
        }
    }
}
