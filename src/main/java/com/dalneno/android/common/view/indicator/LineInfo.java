/*
 * Plain holder pairing a page item with level, position and count values.
 */
package com.dalneno.android.common.view.indicator;

import com.dalneno.android.common.view.indicator.model.PageItem;

public class LineInfo {

    public PageItem item;
    public int level;
    public int position;
    public int count;

}
