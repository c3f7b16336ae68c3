/*
 * Shows up to three linked option wheels inside the base picker, configured from a PickerOptions.
 * The constructor inflates config.layoutRes and either wires the stock title bar and buttons
 * itself or hands the inflated view to customListener, then wraps the optionspicker layout in a
 * WheelOptions and copies the wheel styling into it. Callers load data with setPicker and move the
 * selection with setSelectOptions, both of which reapply the indexes stored in config. Submit
 * passes the current wheel indexes to optionsSelectListener, and a submit or cancel click then
 * dismisses the view.
 */
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.R;
import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.List;

public class OptionsPickerView<T> extends BasePickerView implements View.OnClickListener {
    private WheelOptions wheelOptions;

    public OptionsPickerView(PickerOptions pickerOptions) {
        super(pickerOptions.context);
        this.config = pickerOptions;
        initView(pickerOptions.context);
    }

    private void initView(Context context) {
        initDialog();
        initViews();
        initAnim();
        initEvents();
        // The stock layout must contain tvTitle, rv_topbar, btnSubmit and btnCancel; a missing id
        // gives null and the calls below throw.
        if (this.config.customListener == null) {
            LayoutInflater.from(context).inflate(this.config.layoutRes, this.contentContainer);
            TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
            RelativeLayout rv_top_bar = (RelativeLayout) findViewById(R.id.rv_topbar);
            Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
            Button btnCancel = (Button) findViewById(R.id.btnCancel);
            // These tags are how the shared onClick tells the buttons apart, so they must match
            // the strings compared there.
            btnSubmit.setTag("submit");
            btnCancel.setTag("cancel");
            btnSubmit.setOnClickListener(this);
            btnCancel.setOnClickListener(this);
            btnSubmit.setText(TextUtils.isEmpty(this.config.submitText) ? context.getResources().getString(R.string.pickerview_submit) : this.config.submitText);
            btnCancel.setText(TextUtils.isEmpty(this.config.cancelText) ? context.getResources().getString(R.string.pickerview_cancel) : this.config.cancelText);
            // Unlike the buttons, an empty title has no resource fallback and shows as blank.
            tvTitle.setText(TextUtils.isEmpty(this.config.titleText) ? "" : this.config.titleText);
            btnSubmit.setTextColor(this.config.submitColor);
            btnCancel.setTextColor(this.config.cancelColor);
            tvTitle.setTextColor(this.config.titleColor);
            rv_top_bar.setBackgroundColor(this.config.topBarBgColor);
            btnSubmit.setTextSize(this.config.buttonTextSize);
            btnCancel.setTextSize(this.config.buttonTextSize);
            tvTitle.setTextSize(this.config.titleTextSize);
        } else {
            // A custom layout gets no button wiring from this class but must still contain the
            // optionspicker LinearLayout found next.
            this.config.customListener.customLayout(LayoutInflater.from(context).inflate(this.config.layoutRes, this.contentContainer));
        }
        LinearLayout optionspicker = (LinearLayout) findViewById(R.id.optionspicker);
        optionspicker.setBackgroundColor(this.config.contentBgColor);
        this.wheelOptions = new WheelOptions<>(optionspicker, this.config.wheelType);
        if (this.config.itemSelectedListener != null) {
            this.wheelOptions.setOnItemSelectedListener(this.config.itemSelectedListener);
        }
        this.wheelOptions.setDividerColor(this.config.dividerColor);
        this.wheelOptions.setLabels(this.config.label1, this.config.label2, this.config.label3);
        this.wheelOptions.setTextXOffset(this.config.textXOffset1, this.config.textXOffset2, this.config.textXOffset3);
        this.wheelOptions.setCyclic(this.config.cyclic1, this.config.cyclic2, this.config.cyclic3);
        this.wheelOptions.setCenterLabel(this.config.isCenterLabel);
        setItemsVisible(this.config.visibleItems);
        this.wheelOptions.setItemSpacing(this.config.itemSpacing);
        this.wheelOptions.setTextSize(this.config.textSize);
        this.wheelOptions.setLoop(this.config.isLoop);
        this.wheelOptions.setGravity(this.config.gravity);
        this.wheelOptions.setLineSpacing(this.config.lineSpacing);
        this.wheelOptions.setDividerVisible(this.config.isDividerVisible);
    }

    /**
     * Only the first two indexes change; the stored option3 is sent to the wheels alongside them.
     */
    public void setSelectOptions(int option1, int option2) {
        this.config.option1 = option1;
        this.config.option2 = option2;
        refreshWheels();
    }

    /**
     * Reads all three indexes from config, so a start index set on the builder takes effect at the
     * first setPicker call.
     */
    private void refreshWheels() {
        if (this.wheelOptions != null) {
            this.wheelOptions.setCurrentItems(this.config.option1, this.config.option2, this.config.option3);
        }
    }

    public void setPicker(List<? extends T> optionsItems) {
        setPicker(optionsItems, null, null);
    }

    public void setPicker(List<? extends T> options1Items, List<? extends List<? extends T>> options2Items) {
        setPicker(options1Items, options2Items, null);
    }

    /**
     * The shorter overloads pass null for the missing levels; the stored selection is reapplied
     * after the new lists are set.
     */
    public void setPicker(List<? extends T> options1Items, List<? extends List<? extends T>> options2Items,
                          List<? extends List<? extends List<? extends T>>> options3Items) {
        this.wheelOptions.setPicker(options1Items, options2Items, options3Items);
        refreshWheels();
    }

    @Override
    public void onClick(View v) {
        // Every view routed here needs a String tag: a null tag throws on equals and another type
        // fails the cast.
        String tag = (String) v.getTag();
        if (tag.equals("submit")) {
            returnData();
        } else if (tag.equals("cancel") && this.config.cancelListener != null) {
            this.config.cancelListener.onClick(v);
        }
        dismiss();
    }

    public void returnData() {
        if (this.config.optionsSelectListener != null) {
            // Three entries are always read, so getCurrentItems must return an array of at least
            // length three even for fewer wheels.
            int[] optionsCurrentItems = this.wheelOptions.getCurrentItems();
            this.config.optionsSelectListener.onOptionsSelect(optionsCurrentItems[0], optionsCurrentItems[1], optionsCurrentItems[2], this.clickView);
        }
    }

    @Override
    public boolean isDialog() {
        return this.config.isDialog;
    }
}
