/*
 * Requests one page of local media items for AlbumPickFragment through LocalImageRequest, passing
 * the page position in a Bundle. It forwards either the result or the error to that view.
 */
package com.dalneno.android.wefun.module.upload.presenter

import android.content.Context
import android.os.Bundle
import com.dalneno.android.common.mvp.BasePresenter
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.network.NetworkObserver
import com.dalneno.android.wefun.net.request.local.LocalImageRequest
import com.dalneno.android.wefun.module.common.ListMode
import com.dalneno.android.wefun.module.upload.MediaItem
import com.dalneno.android.wefun.module.upload.fragment.AlbumPickFragment

/**
 * MaterialPagePresenter
 *
 * 分页加载相册
 */
class MaterialPagePresenter : BasePresenter<AlbumPickFragment>() {
    private val repository = LocalImageRequest()

    /**
     * The page index and size go under the keys PageIndex and PageSize. mode is not used here and
     * is passed back unchanged with the list. If no view is attached when the result arrives, the
     * result is dropped.
     */
    fun loadPage(ctx: Context, pageIndex: Int, pageSize: Int, mode: ListMode) {
        val bundle = Bundle()
        bundle.putInt("PageIndex", pageIndex)
        bundle.putInt("PageSize", pageSize)
        subscribe(repository.create(ctx, bundle), object : NetworkObserver<ArrayList<MediaItem>>() {
            override fun onSuccess(list: ArrayList<MediaItem>) {
                view?.onAlbumsLoaded(list, mode)
            }

            override fun onError(err: ErrorEntity) {
                view?.onLoadError(err)
            }

        })
    }
}
