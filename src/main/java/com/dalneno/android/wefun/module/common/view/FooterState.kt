package com.dalneno.android.wefun.module.common.view

/**
 * 刷新footer状态类型
 */
enum class FooterState {

    /**
     * 正在加载
     */
    LOADING,

    /**
     * 加载完毕
     */
    LOADED,

    /**
     * 已经显示所有数据
     */
    SHOWED_ALL_DATA
}
