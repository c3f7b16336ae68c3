/*
 * Shows album media in a three-column grid and reports when the user has scrolled to the end.
 * Every constructor installs the grid manager and a scroll listener. When scrolling comes to rest
 * with the last adapter item visible, the listener calls onLoadMore, which is an empty hook here.
 */
package com.dalneno.android.wefun.module.upload.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class AlbumRecyclerView : RecyclerView {
    constructor(context: Context) : super(context) {
        setupView()
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        setupView()
    }

    constructor(
        context: Context,
        attributeSet: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attributeSet, defStyleAttr) {
        setupView()
    }

    init {
        // The init block runs before each constructor body, so fixed size is already set when
        // setupView runs.
        setHasFixedSize(true)
    }

    private val gridManager by lazy {
        GridLayoutManager(context, 3)
    }

    private fun setupView() {
        layoutManager = gridManager
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val lastVisibleItemPosition =
                    if (recyclerView.layoutManager is GridLayoutManager) {
                        (recyclerView.layoutManager as GridLayoutManager).findLastVisibleItemPosition()
                    } else {
                        -1
                    }

                // The position is -1 when the manager is not a grid or the grid shows nothing, and
                // no check is made then.
                if (lastVisibleItemPosition == -1) {
                    return
                }
                val visibleItemCount = recyclerView.getChildCount()
                // The adapter is force-unwrapped, so an adapter must be attached before any scroll
                // state change reaches this point.
                val totalItemCount = adapter!!.itemCount

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // With 30 items, coming to rest with position 29 visible triggers onLoadMore,
                    // while stopping at 28 does not. Only the idle state counts, so each stop of a
                    // scroll or fling fires at most once.
                    if (lastVisibleItemPosition == totalItemCount - 1 && visibleItemCount > 0) {
                        onLoadMore()
                    }
                }
            }
        })
    }

    open fun onLoadMore() {
    }

    companion object {
    }
}
