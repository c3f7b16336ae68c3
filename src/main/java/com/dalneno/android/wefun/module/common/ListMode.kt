/*
 * Names the ways a list can be loaded and works out which page index the next request should use.
 */
package com.dalneno.android.wefun.module.common

enum class ListMode {
    LOAD, LOAD_MORE, REFRESH, SWITCH_SORT;

    companion object {
        fun <T> nextPageIndex(mode: ListMode, pageIndex: Int, data: ArrayList<T>?): Int {
            var mPageIndex = pageIndex
            when (mode) {
                REFRESH, SWITCH_SORT -> mPageIndex = 1
                // LOAD_MORE advances only when the last page returned items: page 3 with 10 items
                // gives 4, while null or empty data keeps 3. LOAD leaves the index unchanged.
                LOAD_MORE -> if (data != null && data.size != 0) {
                    mPageIndex++
                }
                else -> Unit
            }
            return mPageIndex
        }
    }
}
