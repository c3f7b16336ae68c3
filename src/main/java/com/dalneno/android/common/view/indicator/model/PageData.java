/*
 * Contract for one page of grid data: its items, grid size, page count and index range, plus load
 * state and setters for offset, cursor and selection.
 */
package com.dalneno.android.common.view.indicator.model;

import java.util.List;

/**
 * 分页数据
 */
public interface PageData {

    List<PageItem> getItems();

    int getColumnCount();

    int getRowCount();

    int getPageCount();

    int getStartIndex();

    int getEndIndex();

    boolean isEnd();

    boolean isLoaded();

    void setPageOffset(int pageOffset);

    void setPageCursor(int pageCursor);

    void setLoaded(boolean loaded);

    void setSelectedIndex(int position);

    void setSelectedPage(int page);
}
