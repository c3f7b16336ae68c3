package com.dalneno.android.wefun.module.common.view

/**
 * 空白View类型
 */
enum class EmptyViewState {
    /**
     * 没有数据
     */
    NO_DATA,

    /**
     * 正在加载数据
     */
    LOAD_DATA,

    /**
     * 没有评论
     */
    NO_COMMENT,

    /**
     * 检查网络
     */
    CHECK_NETWORK
}
