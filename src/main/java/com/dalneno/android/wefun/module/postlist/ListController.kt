/*
 * Defines what a feed list controller offers: load starts a request, onResponse takes its reply
 * with the list view, and removePost and isEmpty act on the posts it holds.
 */
package com.dalneno.android.wefun.module.postlist

import androidx.recyclerview.widget.RecyclerView
import com.dalneno.android.wefun.comment.PostListResponse
import com.dalneno.android.wefun.module.common.adapter.ProxyAdapter
import com.dalneno.android.wefun.module.postlist2.PostListPresenter

interface ListController {
    fun getAdapter(): ProxyAdapter
    fun resetLoading()
    fun load(mode: PostListPresenter.LoadType)
    fun onResponse(postListResponse: PostListResponse, mode: PostListPresenter.LoadType, listView: RecyclerView)
    fun removePost(postId: Long)
    fun isEmpty(): Boolean
}
