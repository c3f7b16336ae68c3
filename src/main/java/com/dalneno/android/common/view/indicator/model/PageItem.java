/*
 * An item that can be told to select a given page.
 */
package com.dalneno.android.common.view.indicator.model;

/**
 * 分页项
 */
public interface PageItem {

    void select(int page);
}
