/*
 * Requests one page of videos for VideoPickFragment through a VideoLoader. It forwards either the
 * list, together with the caller's ListMode, or the error to that view.
 */
package com.dalneno.android.wefun.module.upload.presenter

import android.content.Context
import android.os.Bundle
import com.dalneno.android.common.mvp.BasePresenter
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.network.NetworkObserver
import com.dalneno.android.wefun.net.request.Requester
import com.dalneno.android.wefun.net.request.local.VideoLoader
import com.dalneno.android.wefun.module.common.ListMode
import com.dalneno.android.wefun.module.upload.MediaItem
import com.dalneno.android.wefun.module.upload.fragment.VideoPickFragment
import com.dalneno.android.wefun.util2.SizedArrayList

/**
 * VideoPresenter
 */
class VideoPresenter : BasePresenter<VideoPickFragment>() {

    /**
     * Built lazily, so the VideoLoader is created on the first loadPage call and reused for later
     * pages.
     */
    private val datasource: Requester<SizedArrayList<MediaItem>> by lazy { VideoLoader() }

    /**
     * Uses the same PageIndex and PageSize keys as the album request; for example, pageIndex 2
     * with pageSize 30 is sent as those two ints. Results reach showVideos or showError only while
     * a view is attached.
     */
    fun loadPage(ctx: Context, pageIndex: Int, pageSize: Int, mode: ListMode) {
        val bundle = Bundle()
        bundle.putInt("PageIndex", pageIndex)
        bundle.putInt("PageSize", pageSize)

        subscribe(datasource.create(ctx, bundle), object : NetworkObserver<SizedArrayList<MediaItem>>() {
            override fun onSuccess(t: SizedArrayList<MediaItem>) {
                view?.showVideos(t, mode)
            }

            override fun onError(err: ErrorEntity) {
                view?.showError(err)
            }

        })
    }
}
