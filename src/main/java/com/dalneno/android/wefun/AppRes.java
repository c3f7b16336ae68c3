package com.dalneno.android.wefun;

/** Styleables read by the app's own views, by the same names as in R. */
public final class AppRes {
    public static final class styleable {
        public static final int[] ToggleButton = R.styleable.ToggleButton;
    }
}
