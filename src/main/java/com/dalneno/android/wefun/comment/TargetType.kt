package com.dalneno.android.wefun.comment

enum class TargetType(private val code: Int) {
    NONE(0),
    POST(1),
    /**
     * Comment always reports this type.
     */
    COMMENT(2),
    CHILD_COMMENT(3);

    companion object
}
