package com.dalneno.android.wefun.view.support.togglebutton.spring;

public final class Interpolator2 {
    private Interpolator2() {
    }

    /** Maps value linearly from [fromLow, fromHigh] to [toLow, toHigh], e.g. 0.5 in 0..1 to 10..20 gives 15. */
    public static double map(double value, double fromLow, double fromHigh, double toLow, double toHigh) {
        return toLow + (value - fromLow) / (fromHigh - fromLow) * (toHigh - toLow);
    }
}
