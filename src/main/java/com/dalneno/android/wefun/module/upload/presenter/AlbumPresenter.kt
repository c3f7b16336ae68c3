/*
 * Loads the category list for TopicPickFragment through TopicListLoader and hands either the list
 * or the error to that view.
 */
package com.dalneno.android.wefun.module.upload.presenter

import android.content.Context
import com.dalneno.android.common.mvp.BasePresenter
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.network.NetworkObserver
import com.dalneno.android.wefun.feature.main.home.module.data.remote.topic.TopicListLoader
import com.dalneno.android.wefun.module.upload.Category
import com.dalneno.android.wefun.module.upload.fragment.TopicPickFragment
import com.dalneno.android.wefun.util2.SizedArrayList

/**
 * AlbumPresenter
 */
class AlbumPresenter : BasePresenter<TopicPickFragment>() {
    /**
     * Topic数据源
     */
    private val repository = TopicListLoader()

    /**
     * The loader is called with no bundle. Because view is read with a safe call, results reach
     * showCategories or showError only while a view is attached; otherwise they are dropped.
     */
    fun loadAlbums(ctx: Context) {
        subscribe(repository.create(ctx, null), object : NetworkObserver<SizedArrayList<Category>>() {
            override fun onSuccess(t: SizedArrayList<Category>) {
                view?.showCategories(t)
            }

            override fun onError(err: ErrorEntity) {
                view?.showError(err)
            }
        })
    }
}
