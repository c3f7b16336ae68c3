/*
 * Sends one report to the business action endpoint as a cold Observable: nothing goes out until
 * subscription, then the call blocks the subscribing thread, emits its single response and
 * completes.
 */
package com.dalneno.android.wefun.net.request.local

import android.content.Context
import android.os.Bundle
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.comment.PostListResponse
import com.dalneno.android.wefun.net.request.BaseRequest
import com.dalneno.http.HttpManager
import com.dalneno.http.core.HttpResponse
import io.reactivex.Observable

/**
 * <p>在{domain}/action/businessaction下面的网络请求
 */
class BusinessApi: BaseRequest<PostListResponse>("") {

    fun report(ctx: Context, bundle: Bundle?): Observable<HttpResponse<Any>> {
        return Observable.create { emitter ->
            if (LoginAuthen.instance.isLoggedIn) {
                // The login config is refreshed only for a logged-in user; a logged-out user still
                // sends the report.
                LoginAuthen.instance.initConfig(ctx)
            }
            val builder = HttpManager.createScreenRequest(ctx)
                    .baseUrl("http://business.example/action/businessaction/1026")
            // An exception thrown by execute inside create reaches the subscriber as onError.
            applyBundle(builder, bundle)
            // response encryption is disabled
            emitter.onNext(builder.setEncrypt(false).buildCall().execute(Any::class.java))
            emitter.onComplete()
        }
    }

}
