package com.bigkoo.pickerview.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.R;
import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.Calendar;

/**
 * A date picker (year, month, day wheels) limited to the config's start and end dates; submit hands
 * the picked day to the time select listener.
 */
public class TimePickerView extends BasePickerView implements View.OnClickListener {
    private DatePicker datePicker;

    public TimePickerView(PickerOptions pickerOptions) {
        super(pickerOptions.context);
        this.config = pickerOptions;
        initView(pickerOptions.context);
    }

    private void initView(Context context) {
        initDialog();
        initViews();
        initAnim();
        initEvents();
        LayoutInflater.from(context).inflate(this.config.layoutRes, this.contentContainer);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        RelativeLayout rvTopBar = (RelativeLayout) findViewById(R.id.rv_topbar);
        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnSubmit.setTag("submit");
        btnCancel.setTag("cancel");
        btnSubmit.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnSubmit.setText(TextUtils.isEmpty(this.config.submitText) ? context.getResources().getString(R.string.pickerview_submit) : this.config.submitText);
        btnCancel.setText(TextUtils.isEmpty(this.config.cancelText) ? context.getResources().getString(R.string.pickerview_cancel) : this.config.cancelText);
        tvTitle.setText(TextUtils.isEmpty(this.config.titleText) ? "" : this.config.titleText);
        btnSubmit.setTextColor(this.config.submitColor);
        btnCancel.setTextColor(this.config.cancelColor);
        tvTitle.setTextColor(this.config.titleColor);
        rvTopBar.setBackgroundColor(this.config.topBarBgColor);

        datePicker = (DatePicker) findViewById(R.id.timepicker);
        datePicker.setBackgroundColor(this.config.contentBgColor);
        if (this.config.startDate != null) {
            datePicker.setMinDate(this.config.startDate.getTimeInMillis());
        }
        if (this.config.endDate != null) {
            datePicker.setMaxDate(this.config.endDate.getTimeInMillis());
        }
        Calendar date = this.config.date != null ? this.config.date : Calendar.getInstance();
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();
        if (tag.equals("submit")) {
            returnData();
        } else if (tag.equals("cancel") && this.config.cancelListener != null) {
            this.config.cancelListener.onClick(v);
        }
        dismiss();
    }

    public void returnData() {
        if (this.config.timeSelectListener != null) {
            Calendar picked = Calendar.getInstance();
            picked.clear();
            picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            this.config.timeSelectListener.onTimeSelect(picked.getTime(), this.clickView);
        }
    }

    @Override
    public boolean isDialog() {
        return this.config.isDialog;
    }
}
