/*
 * Pairs each submit state, new or cancel, with a fixed integer code, read through getCode.
 */
package com.dalneno.android.wefun.module.post.presenter

enum class SubmitState(private val code: Int) {

    NEW(1),
    CANCEL(2);

    fun getCode(): Int {
        return code
    }
}
