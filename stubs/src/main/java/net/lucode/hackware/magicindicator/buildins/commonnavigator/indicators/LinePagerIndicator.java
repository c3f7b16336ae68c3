/*
 * Stands in for MagicIndicator (net.lucode.hackware.magicindicator), which no registry serves:
 * a line under the titles that slides from one title to the next as the pager scrolls.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.List;

public class LinePagerIndicator extends View implements IPagerIndicator {
    /** The line spans its title's whole width. */
    public static final int MODE_MATCH_EDGE = 0;
    /** The line is lineWidth wide, centred under its title. */
    public static final int MODE_EXACTLY = 2;

    private int mMode = MODE_MATCH_EDGE;
    private float mYOffset;
    private float mLineHeight;
    private float mLineWidth;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mLineRect = new RectF();
    private List<PositionData> mPositionDataList;

    public LinePagerIndicator(Context context) {
        super(context);
        mPaint.setColor(Color.BLACK);
        mLineHeight = UIUtil.dip2px(context, 3);
        mLineWidth = UIUtil.dip2px(context, 10);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(mLineRect, mPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mPositionDataList == null || mPositionDataList.isEmpty()) {
            return;
        }
        int last = mPositionDataList.size() - 1;
        PositionData current = mPositionDataList.get(Math.min(Math.max(position, 0), last));
        PositionData next = mPositionDataList.get(Math.min(Math.max(position + 1, 0), last));
        float currentLeft = lineLeft(current);
        float nextLeft = lineLeft(next);
        float currentRight = lineRight(current, currentLeft);
        float nextRight = lineRight(next, nextLeft);
        mLineRect.left = currentLeft + (nextLeft - currentLeft) * positionOffset;
        mLineRect.right = currentRight + (nextRight - currentRight) * positionOffset;
        mLineRect.bottom = getHeight() - mYOffset;
        mLineRect.top = mLineRect.bottom - mLineHeight;
        invalidate();
    }

    private float lineLeft(PositionData data) {
        return mMode == MODE_EXACTLY ? data.mLeft + (data.width() - mLineWidth) / 2 : data.mLeft;
    }

    private float lineRight(PositionData data, float left) {
        return mMode == MODE_EXACTLY ? left + mLineWidth : data.mRight;
    }

    @Override
    public void onPositionDataProvide(List<PositionData> dataList) {
        mPositionDataList = dataList;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public float getYOffset() {
        return mYOffset;
    }

    public void setYOffset(float yOffset) {
        mYOffset = yOffset;
    }

    public float getLineHeight() {
        return mLineHeight;
    }

    public void setLineHeight(float lineHeight) {
        mLineHeight = lineHeight;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }
}
