/*
 * Holds a category with an optional list of nested topics and makes both Parcelable. addTopic
 * creates the list on demand and skips topics already present. writeToParcel writes a 1 or 0 flag
 * before the list, which tells the creator whether a count and that many topics follow or whether
 * to rebuild the category with a null list. Each topic is written by Topic.writeToParcel and read
 * back by Topic.CREATOR, so the two layouts must match field for field.
 */
package com.dalneno.android.wefun.module.upload

import android.os.Parcel
import android.os.Parcelable

data class Category(val id: Int, val name: String, val cover: String, var topicList: ArrayList<Topic>?) : Parcelable {

    fun addTopic(topic: Topic) {
        if (topicList == null) {
            topicList = arrayListOf()
        }

        // contains uses data class equality, so a topic with the same id, name, catId and icon
        // counts as a duplicate even if it is a different instance.
        if (!topicList!!.contains(topic)) {
            topicList!!.add(topic)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        dest.writeString(cover)
        if (topicList != null) {
            // Flag 1 marks a present list, even an empty one, which is then rebuilt as an empty
            // list rather than null.
            dest.writeInt(1)
            dest.writeInt(topicList!!.size)
            topicList!!.forEach { topic ->
                topic.writeToParcel(dest, 0)
            }

        } else {
            dest.writeInt(0)
        }

    }

    class CategoryCreator : Parcelable.Creator<Category> {
        override fun createFromParcel(source: Parcel): Category {
            val id = source.readInt()
            val name = source.readString()
            val cover = source.readString()
            val shouldRead = source.readInt()
            if (shouldRead != 0) {
                val size = source.readInt()
                val list = ArrayList<Topic>(size)
                var i = size
                // Counts down from the written size and reads exactly that many topics; a size of
                // 0 reads none.
                while (i != 0) {
                    list.add(Topic.CREATOR.createFromParcel(source))
                    i--
                }
                return Category(id, name, cover, list)
            }
            return Category(id, name, cover, null)
        }

        override fun newArray(size: Int): Array<Category?> {
            return arrayOfNulls(size)
        }
    }

    data class Topic(val id: Int = -1, val name: String = "", val catId: Int = -1, val icon: String = "") : Parcelable {

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Topic> = TopicCreator()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(id)
            dest.writeString(name)
            dest.writeInt(catId)
            dest.writeString(icon)
        }

        class TopicCreator : Parcelable.Creator<Topic> {
            override fun createFromParcel(parcel: Parcel): Topic {
                val id = parcel.readInt()
                val name = parcel.readString()
                val catId = parcel.readInt()
                val icon = parcel.readString()
                return Topic(id, name, catId, icon)
            }

            override fun newArray(size: Int): Array<Topic?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = CategoryCreator()
    }
}
