package com.bigkoo.pickerview.listener;

import android.view.View;

/** Sets up a picker's own layout in place of the default top bar. */
public interface CustomListener {
    void customLayout(View v);
}
