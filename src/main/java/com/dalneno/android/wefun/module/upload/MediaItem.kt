/*
 * Describes one picked media file and can be passed between Android components as a Parcelable.
 * Identity is the path alone: equals and hashCode ignore every other field, and
 * MaterialRepository's duplicate check relies on this. isVideoPath decides whether the repository
 * files an item as video or image. writeToParcel and MediaItemCreator must list the fields in the
 * same order, because reading maps each value onto the constructor by position.
 */
package com.dalneno.android.wefun.module.upload

import android.os.Parcel
import android.os.Parcelable
import com.facebook.drawee.view.SimpleDraweeView
import com.dalneno.android.common.util.MediaFiles
import com.dalneno.android.wefun.image2.ImageLoader

class MediaItem(val mediaId: Int = -1,
                val bucketName: String = "",
                var path: String = "",
                private val bucketId: String = "",
                val duration: Int = 0,
                private val size: Long = 0,
                private val width: Int = 0,
                private val rotation: Int = 0,
                private val thumb: String = "",
                val mimeType: String = "",
                private val height: Int = 0,
                var coverPath: String = "",
                val isVideo: Boolean = false) : Parcelable {

    /**
     * The path is lowercased before the suffix test, so case is ignored on the path side only, and
     * the isVideo flag alone is enough to return true.
     */
    fun isVideoPath(): Boolean {
        return isVideo || path.toLowerCase().contains(MediaFiles.instance.mp4Suffix)
    }

    /**
     * 加载缩略图：优先使用封面，封面为空则使用原路径
     */
    fun loadThumbnail(drawview: SimpleDraweeView, minW: Int, minH: Int) {
        // A blank coverPath falls back to path. If both are blank, the method returns and leaves the
        // view unchanged.
        val url = if (coverPath.isBlank()) path else coverPath
        if (url.isBlank()) return
        val builder = ImageLoader.newBuilder()
                .setUrl(url).setTapToRetry(true)
        // Resizes only when both bounds are positive, so a call with 200 and 0 loads the image at
        // its own size.
        if (minW > 0 && minH > 0) {
            builder.setResize(minW, minH)
        }
        builder.applyTo(drawview)
    }

    fun isSupportedFormat(): Boolean {
        // True only when the mime type equals the GIF mime type or the path contains the GIF
        // suffix; unlike isVideoPath, this path test is case-sensitive.
        return (MediaFiles.instance.gifMimeType == mimeType) || path.contains(MediaFiles.instance.gifSuffix)
    }

    /**
     * Two items with the same path are equal even when their ids, covers or types differ.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && other is MediaItem) {
            return path == other.path
        }
        return false
    }

    override fun toString(): String {
        val buf = StringBuilder()
        buf.append("id").append(":").append(mediaId).append(",")
        buf.append("mimeType").append(":").append(mimeType).append(",")
        buf.append("isVideo").append(":").append(isVideo).append(",")
        buf.append("path").append(":").append(path).append(",")
        buf.append("bucketName").append(":").append(bucketName).append(",")
        buf.append("width").append(":").append(width).append(",")
        buf.append("height").append(":").append(height).append(",")
        buf.append("coverPath").append(":").append(coverPath)
        return buf.toString()
    }

    /**
     * Uses the path hash so that it agrees with equals, which compares path only.
     */
    override fun hashCode(): Int {
        return path.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Order here must match the reads in createFromParcel; the Boolean is written as 1 or 0
     * because it is stored as an Int.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(mediaId)
        dest.writeString(bucketName)
        dest.writeString(path)
        dest.writeString(bucketId)
        dest.writeInt(duration)
        dest.writeLong(size)
        dest.writeInt(width)
        dest.writeInt(rotation)
        dest.writeString(thumb)
        dest.writeString(mimeType)
        dest.writeInt(height)
        dest.writeString(coverPath)
        dest.writeInt(if (isVideo) 1 else 0)
    }

    class MediaItemCreator : Parcelable.Creator<MediaItem> {
        override fun newArray(size: Int): Array<MediaItem?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(source: Parcel): MediaItem {
            // Reads in exactly the write order, and any nonzero final Int becomes isVideo true;
            // moving one field on either side shifts every later constructor argument.
            return MediaItem(source.readInt(), source.readString(), source.readString(), source.readString(),
                    source.readInt(), source.readLong(), source.readInt(), source.readInt(), source.readString(),
                    source.readString(), source.readInt(), source.readString(), source.readInt() != 0)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<MediaItem> = MediaItemCreator()
    }
}
