/*
 * Lets callers fetch the PhotoDraweeView shown at a page position, or null.
 */
package com.dalneno.android.wefun.module.post.adapter

import me.relex.photodraweeview.PhotoDraweeView

interface PhotoViewProvider {
    fun getPhotoView(position: Int): PhotoDraweeView?
}
