package com.dalneno.android.wefun.view.support

import android.graphics.Color
import android.view.Gravity
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar

/**
 * A fragment that drives its host's Toolbar: a centred title that can be clicked, the up button
 * and a menu.
 */
interface ToolbarSupport {
    val toolBar: Toolbar

    /**
     * The centred title; added to the toolbar on first use.
     */
    val titleView: TextView
        get() = toolBar.findViewWithTag<TextView>(TITLE_TAG) ?: TextView(toolBar.context).also {
            it.tag = TITLE_TAG
            it.textSize = 18f
            it.setTextColor(Color.BLACK)
            toolBar.addView(it, Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }

    fun setTitle(title: CharSequence) {
        titleView.text = title
    }

    fun setOnTitleClick(onClick: () -> Unit) {
        titleView.setOnClickListener { onClick() }
    }

    fun setOnUpClick(onClick: () -> Unit) {
        toolBar.setNavigationOnClickListener { onClick() }
    }

    fun setMenu(menuRes: Int, onClick: (MenuItem) -> Boolean) {
        toolBar.menu.clear()
        toolBar.inflateMenu(menuRes)
        toolBar.setOnMenuItemClickListener { onClick(it) }
    }

    fun setMenuItemClick(menuRes: Int, onClick: (MenuItem) -> Boolean) = setMenu(menuRes, onClick)

    companion object {
        const val TITLE_TAG = "toolbar_title"
    }
}
