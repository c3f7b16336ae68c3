/*
 * Default PageData that keeps a null-free copy of the page items along with the grid dimensions
 * and an index range, and derives how many pages the items fill. The setters for offset, cursor,
 * selected index and selected page only record values.
 */
package com.dalneno.android.common.view.indicator.model;

import java.util.ArrayList;
import java.util.List;

public class DefaultPageData implements PageData {
    private List<PageItem> items;       // 分页 item 列表
    private int startIndex;             // item 展示的起始位置
    private int endIndex;               // item 展示的结束位置
    private int columnCount;            // 列数
    private int rowCount;               // 行数
    private int pageCursor;              // 页游标
    /**
     * Stays false until setLoaded is called.
     */
    private boolean loaded = false;
    private int selectedIndex;
    private boolean end;
    private int selectedPage;
    private int pageOffset;

    public DefaultPageData(int startIndex, int endIndex, int columnCount, int rowCount, List<PageItem> items) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.columnCount = columnCount;
        this.rowCount = rowCount;

        // Goes through setItems so the stored list is this object's own filtered copy.
        setItems(items);
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public List<PageItem> getItems() {
        return items;
    }

    public void setItems(List<PageItem> list) {
        // Each call replaces the list with a new one: a null input leaves it empty, and null
        // elements are dropped.
        items = new ArrayList<PageItem>();
        if (null == list) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            PageItem item = list.get(i);
            if (null == item) {
                continue;
            }
            items.add(item);
        }
    }

    @Override
    public int getPageCount() {

        if (null == items) {
            return 1;
        }

        // An empty item list still counts as one page.
        if (items.size() == 0) {
            return 1;
        }

        // Ceiling division by the page size, e.g. 2 rows by 4 columns with 17 items gives 1 + 16 /
        // 8 = 3 pages, and 8 items give 1; a row or column count of zero throws
        // ArithmeticException.
        return 1 + ((items.size() - 1) / (rowCount * columnCount));
    }

    @Override
    public int getStartIndex() {
        return startIndex;
    }

    @Override
    public int getEndIndex() {
        return endIndex;
    }

    @Override
    public boolean isEnd() {
        return end;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    @Override
    public void setPageOffset(int pageOffset) {
        this.pageOffset = pageOffset;
    }

    @Override
    public void setPageCursor(int pageCursor) {
        this.pageCursor = pageCursor;
    }

    @Override
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void setSelectedPage(int selectedPage) {
        this.selectedPage = selectedPage;
    }


}
