/*
 * Chooses a controller by feed type: TYPE_RECOMMEND gets a RecommendListController, whose paging
 * is kept in preferences, and every other type gets a PostListController bound to that type.
 */
package com.dalneno.android.wefun.module.postlist

import android.content.Context
import com.dalneno.android.wefun.comment.FeedType
import com.dalneno.android.wefun.module.postlist2.PostListPresenter
import io.reactivex.disposables.CompositeDisposable

object PostListControllerFactory {
    fun create(context: Context, type: FeedType, presenter: PostListPresenter, compositeDisposable: CompositeDisposable): ListController {
        return when (type) {
            FeedType.TYPE_RECOMMEND -> RecommendListController(context, presenter, compositeDisposable)
            else -> PostListController(context, type, presenter, compositeDisposable)
        }
    }
}
