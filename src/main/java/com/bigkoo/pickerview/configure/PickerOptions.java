package com.bigkoo.pickerview.configure;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.R;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;

import java.util.Calendar;

/**
 * Everything a picker shows: filled by the builders, read by the picker views.
 */
public class PickerOptions {
    public static final int TYPE_PICKER_OPTIONS = 1;
    public static final int TYPE_PICKER_TIME = 2;

    public Context context;
    public OnOptionsSelectListener optionsSelectListener;
    public OnTimeSelectListener timeSelectListener;
    public OnOptionsSelectChangeListener itemSelectedListener;
    public CustomListener customListener;
    public View.OnClickListener cancelListener;

    public int layoutRes;
    public String titleText;
    public String submitText;
    public String cancelText;
    public int submitColor = 0xFF057dff;
    public int cancelColor = 0xFF057dff;
    public int titleColor = Color.BLACK;
    public int topBarBgColor = 0xFFf5f5f5;
    public int contentBgColor = Color.WHITE;
    public int dividerColor = 0xFFd5d5d5;
    public int buttonTextSize = 17;
    public int titleTextSize = 18;
    public int textSize = 18;
    public int itemSpacing;
    public float lineSpacing = 1.6f;
    public int gravity = Gravity.CENTER;
    public int visibleItems = 3;
    public int wheelType;

    public int option1, option2, option3;
    public String label1, label2, label3;
    public int textXOffset1, textXOffset2, textXOffset3;
    public boolean cyclic1, cyclic2, cyclic3;
    public boolean isCenterLabel = true;
    public boolean isLoop;
    public boolean isDividerVisible = true;
    public boolean isDialog;

    public Calendar date;
    public Calendar startDate;
    public Calendar endDate;

    public PickerOptions(int type) {
        wheelType = type;
        layoutRes = type == TYPE_PICKER_OPTIONS ? R.layout.pickerview_options : R.layout.pickerview_time;
    }
}
