package com.bigkoo.pickerview.view;

import android.os.Build;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.contrarywind.interfaces.IPickerViewData;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;

import java.util.List;

/**
 * Up to three linked wheels in a row: the second wheel lists the items of the first wheel's pick,
 * the third those of the first two. Lists left null hide their wheel.
 */
public class WheelOptions<T> {
    private final NumberPicker[] wheels = new NumberPicker[3];
    private List<? extends T> items1;
    private List<? extends List<? extends T>> items2;
    private List<? extends List<? extends List<? extends T>>> items3;
    private OnOptionsSelectChangeListener selectedListener;

    public WheelOptions(LinearLayout view, int wheelType) {
        for (int i = 0; i < wheels.length; i++) {
            NumberPicker wheel = new NumberPicker(view.getContext());
            wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            wheel.setOnValueChangedListener((picker, oldVal, newVal) -> onWheelChanged(picker));
            view.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            wheels[i] = wheel;
        }
    }

    public void setPicker(List<? extends T> options1Items, List<? extends List<? extends T>> options2Items,
                          List<? extends List<? extends List<? extends T>>> options3Items) {
        items1 = options1Items;
        items2 = options2Items;
        items3 = options3Items;
        setCurrentItems(0, 0, 0);
    }

    /** Selects the given indices (clamped to each list), refilling the linked wheels first. */
    public void setCurrentItems(int option1, int option2, int option3) {
        fill(wheels[0], items1, option1);
        fill(wheels[1], items2 == null ? null : pick(items2, wheels[0].getValue()), option2);
        fill(wheels[2], items3 == null ? null : pick(pick(items3, wheels[0].getValue()), wheels[1].getValue()), option3);
    }

    public int[] getCurrentItems() {
        return new int[]{wheels[0].getValue(), items2 == null ? 0 : wheels[1].getValue(),
                items3 == null ? 0 : wheels[2].getValue()};
    }

    private void onWheelChanged(NumberPicker picker) {
        if (picker == wheels[0]) {
            setCurrentItems(wheels[0].getValue(), 0, 0);
        } else if (picker == wheels[1]) {
            setCurrentItems(wheels[0].getValue(), wheels[1].getValue(), 0);
        }
        if (selectedListener != null) {
            int[] current = getCurrentItems();
            selectedListener.onOptionsSelectChanged(current[0], current[1], current[2]);
        }
    }

    private static <E> E pick(List<? extends E> lists, int index) {
        return lists == null || index >= lists.size() ? null : lists.get(index);
    }

    private void fill(NumberPicker wheel, List<?> items, int selected) {
        wheel.setVisibility(items == null ? NumberPicker.GONE : NumberPicker.VISIBLE);
        int count = items == null ? 0 : items.size();
        String[] texts = new String[Math.max(1, count)];
        texts[0] = "";
        for (int i = 0; i < count; i++) {
            Object item = items.get(i);
            texts[i] = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
        }
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(texts.length - 1);
        wheel.setDisplayedValues(texts);
        wheel.setValue(Math.max(0, Math.min(selected, texts.length - 1)));
    }

    public void setOnItemSelectedListener(OnOptionsSelectChangeListener listener) {
        selectedListener = listener;
    }

    public void setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
        wheels[0].setWrapSelectorWheel(cyclic1);
        wheels[1].setWrapSelectorWheel(cyclic2);
        wheels[2].setWrapSelectorWheel(cyclic3);
    }

    public void setLoop(boolean loop) {
        for (NumberPicker wheel : wheels) {
            wheel.setWrapSelectorWheel(loop);
        }
    }

    public void setTextSize(int size) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (NumberPicker wheel : wheels) {
                wheel.setTextSize(size * wheel.getResources().getDisplayMetrics().scaledDensity);
            }
        }
    }

    public void setDividerVisible(boolean visible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !visible) {
            for (NumberPicker wheel : wheels) {
                wheel.setSelectionDividerHeight(0);
            }
        }
    }

    public void setItemSpacing(int spacing) {
        for (NumberPicker wheel : wheels) {
            wheel.setPadding(spacing / 2, 0, spacing / 2, 0);
        }
    }

    // NumberPicker draws its own divider and text: colour, labels, offsets, alignment and line
    // spacing keep its look.
    public void setDividerColor(int color) {
    }

    public void setLabels(String label1, String label2, String label3) {
    }

    public void setTextXOffset(int offset1, int offset2, int offset3) {
    }

    public void setCenterLabel(boolean centerLabel) {
    }

    public void setGravity(int gravity) {
    }

    public void setLineSpacing(float lineSpacing) {
    }
}
