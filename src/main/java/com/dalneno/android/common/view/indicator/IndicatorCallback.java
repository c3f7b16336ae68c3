/*
 * Callbacks an indicator implements to attach to a parent at a given height and to follow page
 * scrolling and selection.
 */
package com.dalneno.android.common.view.indicator;

import android.view.ViewGroup;

public interface IndicatorCallback {

    void attachTo(ViewGroup parent, int indicatorHeight);

    void onPageScrolled(int position);

    void onPageSelected(int position);
}
