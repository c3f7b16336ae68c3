package com.dalneno.android.common.view.indicator;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalneno.android.common.view.indicator.model.PageData;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid split into screens that swipe sideways. Each PageData spans getPageCount() screens of
 * getRowCount() x getColumnCount() cells; the views come from getView(pageData, index). The views
 * are made at the first measure after setList (or after the list first gets its data). An
 * attached LineIndicatorView follows the scroll.
 */
public abstract class PagerProvider extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(View view, int position, int row, int column, PageData pageData);
    }

    private List<PageData> list = new ArrayList<>();
    private boolean built;
    private boolean endlessScrolling;
    private LineIndicatorView lightbar;
    private OnItemClickListener onItemClickListener;
    private int currentScreen;
    private int rowHeight;
    private final GestureDetector gestureDetector;

    public PagerProvider(Context context) {
        super(context);
        bindContext(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                int max = (getPageCount() - 1) * getWidth();
                scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) distanceX)), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                snapToScreen(velocityX < 0 ? currentScreen + 1 : currentScreen - 1);
                return true;
            }
        });
    }

    protected abstract void bindContext(Context context);

    public abstract View getView(PageData pageData, int position);

    public List<PageData> getList() {
        return list;
    }

    public void setList(List<PageData> list) {
        this.list = list;
        built = false;
        requestLayout();
    }

    public void setEndlessScrolling(boolean endlessScrolling) {
        this.endlessScrolling = endlessScrolling;
    }

    public void setSplitCommonLightbar(LineIndicatorView lightbar) {
        this.lightbar = lightbar;
        if (lightbar != null && built) {
            lightbar.bindPager(this, currentScreen);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public int getPageCount() {
        int count = 0;
        for (PageData pageData : list) {
            count += pageData.getPageCount();
        }
        return count;
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    /**
     * The screens pageData spans, as {first, end} (end exclusive).
     */
    public int[] getPageRange(PageData pageData) {
        int start = 0;
        for (PageData data : list) {
            if (data == pageData) {
                break;
            }
            start += data.getPageCount();
        }
        return new int[]{start, start + pageData.getPageCount()};
    }

    public void snapToScreen(int screen) {
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        if (endlessScrolling) {
            screen = (screen + count) % count;
        } else {
            screen = Math.max(0, Math.min(count - 1, screen));
        }
        currentScreen = screen;
        scrollTo(screen * getWidth(), 0);
    }

    private void buildPages() {
        removeAllViews();
        for (final PageData pageData : list) {
            List<?> items = pageData.getItems();
            for (int i = 0; i < items.size(); i++) {
                final int position = i;
                final int perPage = pageData.getRowCount() * pageData.getColumnCount();
                final View view = getView(pageData, i);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onItemClickListener != null) {
                            int inPage = position % perPage;
                            onItemClickListener.onItemClick(v, position, inPage / pageData.getColumnCount(),
                                    inPage % pageData.getColumnCount(), pageData);
                        }
                    }
                });
                addView(view);
            }
        }
        built = getChildCount() > 0;
        if (lightbar != null) {
            lightbar.bindPager(this, currentScreen);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!built) {
            buildPages();
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int rows = 0;
        rowHeight = 0;
        int child = 0;
        for (PageData pageData : list) {
            int columns = pageData.getColumnCount();
            int cellWidth = columns > 0 ? width / columns : width;
            int itemCount = pageData.getItems().size();
            rows = Math.max(rows, Math.min(pageData.getRowCount(), (itemCount + columns - 1) / Math.max(columns, 1)));
            for (int i = 0; i < itemCount; i++, child++) {
                View view = getChildAt(child);
                view.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                rowHeight = Math.max(rowHeight, view.getMeasuredHeight());
            }
        }
        setMeasuredDimension(width, resolveSize(rows * rowHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int screen = 0;
        int child = 0;
        for (PageData pageData : list) {
            int columns = Math.max(pageData.getColumnCount(), 1);
            int perPage = Math.max(pageData.getRowCount() * columns, 1);
            int cellWidth = width / columns;
            int itemCount = pageData.getItems().size();
            for (int i = 0; i < itemCount; i++, child++) {
                View view = getChildAt(child);
                int page = screen + i / perPage;
                int inPage = i % perPage;
                int left = page * width + (inPage % columns) * cellWidth;
                int top = (inPage / columns) * rowHeight;
                view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
            }
            screen += pageData.getPageCount();
        }
        scrollTo(currentScreen * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return getPageCount() > 1 && gestureDetector.onTouchEvent(ev) && ev.getAction() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
            snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
        }
        return true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (lightbar != null) {
            lightbar.moveHighlight(l);
        }
    }
}
