package com.dalneno.android.wefun.module.upload.file

import com.dalneno.android.wefun.module.upload.Category
import com.dalneno.android.wefun.module.upload.MediaItem

/**
 * 编辑页面提供论坛提交所需信息
 */
interface PublishInfoProvider {
    /**
     * 正文文字
     */
    fun getText(): String?

    fun getMaterials(): ArrayList<MediaItem>?

    fun getTopic(): Category.Topic?

    fun hasVideo(): Boolean
}
