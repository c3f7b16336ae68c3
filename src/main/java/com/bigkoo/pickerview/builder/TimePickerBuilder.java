/*
 * Gathers time-picker settings into a PickerOptions made in mode 2, holding the context and the
 * time listener, and build() passes that same object to a new TimePickerView. Setters write single
 * fields and return the builder for chaining.
 */
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

/**
 * Builds a PickerOptions for a time picker. Setters store values and return this for chaining.
 */
public class TimePickerBuilder {
    private PickerOptions config;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        // 2: time picker
        config = new PickerOptions(2);
        config.context = context;
        config.timeSelectListener = listener;
    }

    public TimePickerBuilder setSubmitColor(int textColorConfirm) {
        this.config.submitColor = textColorConfirm;
        return this;
    }

    public TimePickerBuilder setCancelColor(int textColorCancel) {
        this.config.cancelColor = textColorCancel;
        return this;
    }

    /**
     * Colors the top bar, not the picker body.
     */
    public TimePickerBuilder setBgColor(int colorBg) {
        this.config.topBarBgColor = colorBg;
        return this;
    }

    public TimePickerBuilder setDate(Calendar date) {
        this.config.date = date;
        return this;
    }

    /**
     * Both Calendar references are stored as given, with no check that start precedes end, so
     * later changes to either object reach the config.
     */
    public TimePickerBuilder setRangeDate(Calendar startDate, Calendar endDate) {
        this.config.startDate = startDate;
        this.config.endDate = endDate;
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(this.config);
    }
}
