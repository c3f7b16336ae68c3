/*
 * Gathers options-picker settings into one PickerOptions made in mode 1, with the context and
 * selection listener set by the constructor. Each setter writes one field of that config and
 * returns the builder, and build() hands the same object to a new OptionsPickerView. The view
 * applies most of these values once while it is constructed, so settings belong before build().
 */
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

/**
 * Builds a PickerOptions for an options picker. Each setter stores one value and returns this, so
 * calls can be chained before build().
 */
public class OptionsPickerBuilder {
    private PickerOptions config;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        // 1: options picker
        config = new PickerOptions(1);
        config.context = context;
        config.optionsSelectListener = listener;
    }

    public OptionsPickerBuilder setTitleText(String str) {
        this.config.titleText = str;
        return this;
    }

    public OptionsPickerBuilder setSubmitColor(int textColorConfirm) {
        this.config.submitColor = textColorConfirm;
        return this;
    }

    public OptionsPickerBuilder setCancelColor(int textColorCancel) {
        this.config.cancelColor = textColorCancel;
        return this;
    }

    public OptionsPickerBuilder setBgColor(int colorBg) {
        this.config.topBarBgColor = colorBg;
        return this;
    }

    public OptionsPickerBuilder setDividerColor(int dividerColor) {
        this.config.dividerColor = dividerColor;
        return this;
    }

    public OptionsPickerBuilder setItemSpacing(int itemSpacing) {
        this.config.itemSpacing = itemSpacing;
        return this;
    }

    /**
     * Sets only the first wheel's start index; the view pushes option1, option2 and option3 to the
     * wheels whenever setPicker loads data.
     */
    public OptionsPickerBuilder setSelectedOption(int default_option1) {
        this.config.option1 = default_option1;
        return this;
    }

    public <T> OptionsPickerView<T> build() {
        return new OptionsPickerView<>(this.config);
    }
}
