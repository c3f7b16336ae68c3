package com.dalneno.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

/**
 * A radio group whose buttons flow left to right and wrap onto new rows. Checking one button
 * unchecks the others and tells the listener the checked id.
 */
public class FlowRadioGroup extends ViewGroup {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(FlowRadioGroup group, int checkedId);
    }

    private OnCheckedChangeListener onCheckedChangeListener;
    private int checkedId = -1;
    private boolean updating;

    private final CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (updating || !isChecked) {
                return;
            }
            check(buttonView.getId());
        }
    };

    public FlowRadioGroup(Context context) {
        super(context);
    }

    public FlowRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    public int getCheckedRadioButtonId() {
        return checkedId;
    }

    public void check(int id) {
        updating = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RadioButton) {
                ((RadioButton) child).setChecked(child.getId() == id);
            }
        }
        updating = false;
        if (checkedId != id) {
            checkedId = id;
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChanged(this, id);
            }
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof RadioButton) {
            RadioButton button = (RadioButton) child;
            if (button.getId() == View.NO_ID) {
                button.setId(View.generateViewId());
            }
            if (button.isChecked()) {
                checkedId = button.getId();
            }
            button.setOnCheckedChangeListener(childListener);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth();
            widest = Math.max(widest, x);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        int width = widest + getPaddingLeft() + getPaddingRight();
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
