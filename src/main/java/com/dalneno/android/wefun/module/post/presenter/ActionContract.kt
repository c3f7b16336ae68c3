/*
 * Defines the actions that the post and comment presenters share. Deleting an item has no body
 * here, so each implementer supplies its own. Voting has a default body: it builds a request
 * Bundle of strings and logs an analytics event for new likes or unlikes on posts and comments. It
 * then subscribes the api call through the implementer's BasePresenter.
 */
package com.dalneno.android.wefun.module.post.presenter

import android.content.Context
import android.os.Bundle
import com.dalneno.android.common.mvp.BasePresenter
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.network.NetworkObserver
import com.dalneno.android.wefun.AppApplication
import com.dalneno.android.wefun.comment.LikeState
import com.dalneno.android.wefun.comment.TargetType
import com.dalneno.android.wefun.net.request.local.SocialPostApi

interface ActionContract {

    /**
     * Callers that omit mediaType delete a post; each implementer decides which TargetType values
     * it acts on.
     */
    fun deletePost(context: Context, id: Long, mediaType: TargetType = TargetType.POST)

    /**
     * Requires the implementer to be a BasePresenter, because the subscribe step casts this and
     * would throw a ClassCastException otherwise.
     */
    fun vote(context: Context, postId: Long, userId: Long, voteType: LikeState,
             voteMediaType: ResourceType, voteAction: SubmitState) {

        val api = SocialPostApi()

        // Every value is stored as a string, e.g. postId 42 becomes "42", and each enum is sent as
        // its code in text form.
        val requestParams = Bundle().also {
            it.putString("poid", "$postId")
            it.putString("uid", "$userId")
            it.putString("votetype", "${voteType.code}")
            it.putString("restype", "${voteMediaType.getCode()}")
            it.putString("action", "${voteAction.getCode()}")
            // analytics events for new votes on posts and comments
            if (voteMediaType == ResourceType.POST && voteAction == SubmitState.NEW) {
                // Vote types other than LIKE and UNLIKE log nothing. Logging happens while the
                // Bundle is built, before the request is sent, so an event is logged whether or
                // not the vote later succeeds.
                when (voteType) {
                    LikeState.LIKE -> AppApplication.instance.logEvent(10000101, "like")
                    LikeState.UNLIKE -> AppApplication.instance.logEvent(10000101, "unlike")
                    else -> {}
                }
            } else if (voteMediaType == ResourceType.COMMENT && voteAction == SubmitState.NEW) {
                when (voteType) {
                    LikeState.LIKE -> AppApplication.instance.logEvent(10000102, "like")
                    LikeState.UNLIKE -> AppApplication.instance.logEvent(10000102, "unlike")
                    else -> {}
                }
            }
        }
        (this as BasePresenter<*>).subscribe(api.vote(context, requestParams),
            object : NetworkObserver<Any>() {
                public override fun onSuccess(t: Any) {
                }
                public override fun onError(err: ErrorEntity) {
                }
            }
        )
    }
}
