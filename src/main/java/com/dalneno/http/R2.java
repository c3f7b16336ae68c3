/*
 * Holds a fixed layout resource id that MainActivity uses as its content view.
 */
package com.dalneno.http;

public final class R2 {
    public static final class Layout {
        public static final int activity_main = 0x7f0c001f;
    }
}
