/*
 * Draws a page indicator in one of two modes, chosen by setLineBar. The first is a full-width
 * track with per-page segment backgrounds and a sliding highlight. The second is a centered row of
 * dots in which the current page uses the highlight drawable. onDraw expects setLines and
 * setHighLine to have run, because it dereferences lines and highlightLine and takes the dot
 * geometry from their intrinsic sizes. onMeasure records the size and the vertical centering, and
 * bindPager then derives scale and itemWidth from the page count, so binding before measurement
 * leaves itemWidth at zero. moveHighlight maps the pager's scroll position onto this view's width
 * and invalidates.
 */
package com.dalneno.android.common.view.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dalneno.android.common.view.indicator.model.PageData;

import java.util.List;

public class LineIndicatorView extends View {

    private boolean lineBar;//是否为线条样式
    protected boolean userStyle;//是否使用用户样式

    protected PagerProvider pager;

    private int gap;//背景图之间的间距
    protected Drawable[] lines;//背景图
    protected int lineHeight;//背景图绘制高度
    private int lineWidth;//背景图绘制宽度
    protected int lineTop;//背景图top

    protected Drawable highlightLine;//高亮图
    protected int highlightHeight;//高亮图绘制高度
    private int highlightWidth;//高亮图绘制宽度
    protected int highlightTop;//高亮图绘制top

    protected int pageCount;//页数
    protected int itemWidth; //每个Item的宽度
    /**
     * Taken from the measure spec sizes in onMeasure rather than the final measured dimensions.
     */
    protected int measuredWidth;
    protected int measuredHeight;


    /**
     * Reciprocal of the page count, set in bindPager; it turns a full-width position into one
     * page's share.
     */
    protected float scale;

    public boolean hidden;//是否隐藏背景图

    public LineIndicatorView(Context context) {
        super(context);
    }

    public LineIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Centers the track vertically, e.g. a height of 20 and lineHeight 4 give a top of 8.
        lineTop = (measuredHeight - lineHeight) / 2;
        highlightTop = (measuredHeight - highlightHeight) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (lineBar) {
            if (!hidden && lines[0] != null) {
                lines[0].setBounds(0, lineTop, measuredWidth, lineTop + lineHeight);
                lines[0].draw(canvas);
            }

            if (pager != null) {
                List<PageData> list = pager.getList();
                if (null != list && list.size() > 1) {//只有一个分页时不绘制分段背景
                    PageData pageData = null;
                    // Index 0 is the full track, so segments start at 1; page i uses lines[i],
                    // pages past the array end stop the loop, and null entries are skipped.
                    for (int i = 1; i < list.size(); i++) {
                        if (i > lines.length - 1) {
                            break;
                        }
                        if (lines[i] == null) {
                            continue;
                        }
                        pageData = list.get(i);
                        int[] rectf = pager.getPageRange(pageData);
                        // Both range values are multiplied by width times scale, so with 4 pages
                        // on 400px a range of {1, 2} spans 100 to 200.
                        lines[i].setBounds((int) (rectf[0] * measuredWidth * scale), lineTop, (int) (rectf[1] * measuredWidth * scale), lineTop + lineHeight);
                        lines[i].draw(canvas);
                    }
                }
            }
            // Drawn after the track and segments so it sits on top; its bounds come from
            // moveHighlight, not from this method.
            highlightLine.draw(canvas);
        } else {
            int curX = 0;
            int curY = 0;
            int totalWidth = 0;
            int offset = 0;
            if (pager != null) {
                int count = pager.getPageCount();
                // Row width is count-1 normal dots and gaps plus one highlight, e.g. 5 pages, 10px
                // dots, a 20px highlight and 6px gaps give 40 + 20 + 24 = 84.
                totalWidth = (count - 1) * lineWidth + highlightWidth + ((count - 1) * gap);
                offset = pager.getCurrentScreen();
            }
            // Centers the row; without a pager totalWidth is 0, so drawing starts at the middle.
            curX = (measuredWidth - totalWidth) / 2;
            curY = (measuredHeight - lineHeight) / 2;

            // Iterates over pageCount stored by bindPager, not the pager's current count used for
            // totalWidth above.
            for (int i = 0; i < pageCount; i++) {
                Drawable drawable = lines[0];
                int curWidth = lineWidth;
                int curHeight = lineHeight;
                if (offset == i) {//高亮图
                    drawable = highlightLine;
                    curWidth = highlightWidth;
                    curHeight = highlightHeight;
                }

                // The highlight shares curY, which was computed from lineHeight, so a taller
                // highlight extends downward from the dot's top.
                drawable.setBounds(curX, curY, curX + curWidth, curY + curHeight);

                drawable.draw(canvas);

                curX += curWidth + gap;
            }
        }
    }

    /*
     * 设置pagerView
     */
    public void bindPager(PagerProvider pager, int initCurrentScreen) {
        this.pager = pager;
        pageCount = pager.getPageCount();
        scale = 1.0f / pageCount;
        // Depends on measuredWidth, so it is only meaningful when binding happens after onMeasure.
        itemWidth = measuredWidth / pageCount; //每个tabs总宽度/item个数
        moveHighlight(initCurrentScreen);
    }

    /**
     * 按滚动位置移动高亮线
     *
     * @param left pager 的滚动位置
     */
    public void moveHighlight(int left) {
        // Returns early without a pager or with zero pager width, which would otherwise be the
        // divisor below.
        if (pager == null || pager.getWidth() == 0) {
            return;
        }
        // Scales the scroll offset to this view's width and then by scale, e.g. pager width 1080,
        // view 540, 3 pages and left 1080 give 1080 * 0.5 / 3 = 180.
        left = (int) (((float) left * ((float) measuredWidth / (float) pager.getWidth())) * (float) scale);
        highlightLine.setBounds(left, highlightTop, left + itemWidth, highlightTop + highlightHeight);
        invalidate();
    }


    public void setLines(Drawable[] lines) {

        if (null == lines) {
            return;
        }
        // Copies the array so later changes to the caller's array do not affect drawing; size
        // comes from the first drawable, which must be present.
        this.lines = new Drawable[lines.length];
        for (int i = 0; i < lines.length; i++) {
            this.lines[i] = lines[i];
        }
        lineHeight = lines[0].getIntrinsicHeight();
        lineWidth = lines[0].getIntrinsicWidth();
    }

    public void setHighLine(Drawable highLine) {
        if (null == highLine) {
            return;
        }
        this.highlightLine = highLine;
        highlightHeight = highlightLine.getIntrinsicHeight();
        highlightWidth = highlightLine.getIntrinsicWidth();
    }


    public void setLineBar(boolean lineBar) {
        this.lineBar = lineBar;
    }

    public void setApplyStyleByUser(boolean userStyle) {
        this.userStyle = userStyle;
    }


}
