package com.dalneno.android.wefun.view.support.togglebutton.spring;

/** Told each time a spring's current value changes. */
public interface SpringListener {
    void onSpringUpdate(Spring spring);
}
