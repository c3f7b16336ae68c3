package com.bigkoo.pickerview.listener;

/** Told of each wheel move, before the picker is submitted. */
public interface OnOptionsSelectChangeListener {
    void onOptionsSelectChanged(int options1, int options2, int options3);
}
