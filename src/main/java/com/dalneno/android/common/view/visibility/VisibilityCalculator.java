/*
 * Computes what percentage of a view's height is visible. It uses the visible rectangle the view
 * reports in its own coordinates and, for fully visible views, the view's position on screen. One
 * shared instance reuses a single Rect, which each call overwrites.
 */
package com.dalneno.android.common.view.visibility;

import android.graphics.Rect;
import android.view.View;

/**
 * 用于计算View在窗体中显示了的部分所占的百分比
 *
 */
public class VisibilityCalculator {

    private static VisibilityCalculator instance;

    public static synchronized VisibilityCalculator getInstance() {
        if (instance == null)
            instance = new VisibilityCalculator();

        return instance;
    }

    private VisibilityCalculator() {
    }

    private final Rect visibleRect = new Rect();

    private boolean isTopClipped() {
        return visibleRect.top > 0;
    }

    private boolean isBottomClipped(final int viewHeight) {
        return visibleRect.bottom > 0 && visibleRect.bottom < viewHeight;
    }

    public int getVisiblePercent(final View view) {
        if (view == null)
            return 0;

        view.getLocalVisibleRect(visibleRect);
        final int viewHeight = view.getHeight();

        if (viewHeight == 0)
            return 0;

        int visiblePercent = 100;
        // A clipped top means the top rows are hidden: height 200 with top 50 gives 150*100/200 =
        // 75. Otherwise a clipped bottom of 120 gives 60.
        if (isTopClipped())
            visiblePercent = (viewHeight - visibleRect.top) * 100 / viewHeight;
        else if (isBottomClipped(viewHeight))
            visiblePercent = visibleRect.bottom * 100 / viewHeight;

        if (visiblePercent < 0 || visibleRect.bottom < 0)
            visiblePercent = 0;

        if (100 == visiblePercent) {
            int arrayPos[] = new int[2];
            view.getLocationOnScreen(arrayPos);
            int lastY = arrayPos[1];
            // A view reported as fully visible but starting above the screen's top edge counts as
            // 0.
            if (lastY < 0) {
                return 0;
            }
        }
        return visiblePercent;
    }
}
