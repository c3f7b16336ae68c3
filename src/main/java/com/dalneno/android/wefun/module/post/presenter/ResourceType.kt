/*
 * Pairs each reportable content kind with a fixed integer code, read through getCode.
 */
package com.dalneno.android.wefun.module.post.presenter

enum class ResourceType(private val code: Int) {

    POST(75), //帖子
    COMMENT(72); //评论

    fun getCode(): Int {
        return code
    }
}
