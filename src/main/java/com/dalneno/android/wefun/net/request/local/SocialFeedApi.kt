/*
 * Fetches a UserOtherInfo reply as a cold Observable: on subscription a basic request is filled
 * from the caller's bundle and executed as a blocking call, and its one response is emitted before
 * completion.
 */
package com.dalneno.android.wefun.net.request.local

import android.content.Context
import android.os.Bundle
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.comment.PostListResponse
import com.dalneno.android.wefun.comment.UserOtherInfo
import com.dalneno.android.wefun.net.request.BaseRequest
import com.dalneno.http.HttpManager
import com.dalneno.http.core.HttpResponse
import io.reactivex.Observable

class SocialFeedApi : BaseRequest<PostListResponse>("") {

    fun getUserProfile(ctx: Context, bundle: Bundle?): Observable<HttpResponse<UserOtherInfo>> {
        return Observable.create { emitter ->
            if (LoginAuthen.instance.isLoggedIn) {
                // The config is refreshed only when a user is logged in; otherwise the request
                // still goes out.
                LoginAuthen.instance.initConfig(ctx)
            }
            val request = HttpManager.createBasicRequest(ctx)
                    .baseUrl("http://social.example/action.ashx/socialpostaction/2017")
            applyBundle(request, bundle)
            // An exception thrown by execute reaches subscribers through onError.
            emitter.onNext(request.buildCall().execute(UserOtherInfo::class.java))
            emitter.onComplete()
        }
    }


}
