package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.bigkoo.pickerview.configure.PickerOptions;

/**
 * A picker shown in a dialog: at the bottom of the screen, or centred when isDialog() says so. The
 * subclass inflates its layout into contentContainer.
 */
public class BasePickerView {
    protected PickerOptions config;
    protected ViewGroup contentContainer;
    /** The view the picker was shown for, handed back with the result. */
    protected View clickView;
    protected int itemsVisible = 3;

    private final Context context;
    private Dialog dialog;

    public BasePickerView(Context context) {
        this.context = context;
    }

    protected void initDialog() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected void initViews() {
        contentContainer = new FrameLayout(context);
        contentContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(contentContainer);
    }

    protected void initAnim() {
        Window window = dialog.getWindow();
        if (window != null && !isDialog()) {
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
        }
    }

    protected void initEvents() {
        dialog.setCanceledOnTouchOutside(true);
    }

    public View findViewById(int id) {
        return contentContainer.findViewById(id);
    }

    public void setItemsVisible(int count) {
        itemsVisible = count;
    }

    public void show() {
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(isDialog() ? Gravity.CENTER : Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isDialog() {
        return false;
    }
}
