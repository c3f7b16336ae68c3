package com.dalneno.android.wefun.view;

/**
 * 状态监听器
 */
public interface OnStateListener {

    /**
     * 重新加载
     */
    void onRefresh();

    /**
     * 视图切换后，当前view状态
     */
    void onPageSelected(int state);
}
