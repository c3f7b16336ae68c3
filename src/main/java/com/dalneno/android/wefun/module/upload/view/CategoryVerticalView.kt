/*
 * Shows a vertical column of first-level category rows. setCategories replaces all rows with one
 * 70dp TextView per category and keeps the Category in each view's tag. Clicking a row highlights
 * it through selectCategory and then passes the category to the callback.
 */
package com.dalneno.android.wefun.module.upload.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.upload.Category
import com.dalneno.android.wefun.util2.SizedArrayList
import com.dalneno.android.wefun.util2.dpToPx

class CategoryVerticalView : LinearLayout {
    /**
     * The only constructor takes a non-null AttributeSet, so this view is created from an XML
     * layout.
     */
    constructor(ctx: Context, attributeSet: AttributeSet) : super(ctx, attributeSet) {
        orientation = VERTICAL
    }

    /**
     * 创建一级分类
     */
    fun setCategories(data: SizedArrayList<Category>, onCatClick: (Category) -> Unit) {
        removeAllViews()
        for (it in data) {
            val item = View.inflate(context, R.layout.view_cate_item, null) as TextView
            item.text = it.name
            item.tag = it
            val lp = LayoutParams(
                LayoutParams.MATCH_PARENT,
                context.dpToPx(70.0f)
            )
            addView(item, lp)
            item.setOnClickListener { v ->
                selectCategory(v.tag as Category)
                onCatClick(it)
            }
        }

    }

    /**
     * 切换分类
     */
    fun selectCategory(cate: Category) {
        if(childCount == 0)return
        for (i in 0 until childCount) {
            val tv = getChildAt(i)
            // Rows are matched by name, so rows with equal names are selected together. A category
            // missing from the list leaves no row selected.
            tv.isSelected = (tv.tag as Category).name == cate.name
        }
    }
}
