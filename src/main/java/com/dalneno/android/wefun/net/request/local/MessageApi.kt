/*
 * Message endpoints for the signed-in user plus a table of integer message-type flags. The
 * companion maps each type to a group by exact equality and exposes group sums. Each instance
 * method builds a cold Observable that refreshes login config when signed in, sends the extras as
 * parameters through the inherited applyBundle, and emits one parsed response.
 */
package com.dalneno.android.wefun.net.request.local

import android.content.Context
import android.os.Bundle
import io.reactivex.Observable
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.comment.MessageListResponse
import com.dalneno.android.wefun.comment.PostListResponse
import com.dalneno.android.wefun.net.request.BaseRequest
import com.dalneno.http.HttpManager
import com.dalneno.http.core.HttpResponse

class MessageApi : BaseRequest<PostListResponse>("") {

    companion object {

        fun getAllFlags(): Int {
            // 98368 + 35 = 98403; the special flags 8192 and 2048 are in neither sum.
            return getLikeFlags() + getPrimaryFlags()
        }

        fun isSpecialFlag(flag: Int): Boolean {
            return 8192 == flag || 2048 == flag
        }

        // Sum of the flags accepted by isLikeFlag
        fun getLikeFlags(): Int {
            return 98368
        }

        fun isLikeFlag(flag: Int): Boolean {
            // Checks equality, not bits: a summed value such as 98368 is not itself a like flag.
            return 64 == flag || 32768 == flag || 65536 == flag
        }

        fun getOfficialFlag(): Int {
            return 1
        }

        fun isPrimaryFlag(flag: Int): Boolean {
            // Primary is secondary plus the official flag 1, so isDeletable covers official
            // messages while isNotice does not.
            return 1 == flag || 2 == flag || 32 == flag
        }

        // Sum of the flags accepted by isPrimaryFlag
        fun getPrimaryFlags(): Int {
            return 35
        }

        fun isSecondaryFlag(flag: Int): Boolean {
            return 2 == flag || 32 == flag
        }

        // Sum of the flags accepted by isSecondaryFlag
        fun getSecondaryFlags(): Int {
            // 2 + 32 = 34, the primary set without the official flag.
            return 34
        }

        // The message kinds the my screens ask for and sort by: unread count over every kind; the
        // centre's later pages over notices; the official list; the likes list.
        fun getUnreadType() = getAllFlags()
        fun getNoticeType() = getSecondaryFlags()
        fun getOfficialType() = getOfficialFlag()
        fun getLikeType() = getLikeFlags()
        /**
         * isCounted and isNotice give the same answer for every type.
         */
        fun isCounted(type: Int) = isSecondaryFlag(type)
        fun isOfficial(type: Int) = type == getOfficialFlag()
        fun isNotice(type: Int) = isSecondaryFlag(type)
        fun isLike(type: Int) = isLikeFlag(type)
        fun isDeletable(type: Int) = isPrimaryFlag(type)
    }

    fun deleteMessages(context: Context, extras: Bundle?): Observable<HttpResponse<Any>> {

        return Observable.create({ em ->
            if (LoginAuthen.instance.isLoggedIn) {
                LoginAuthen.instance.initConfig(context)
            } else {
                LoginAuthen.instance.login(null)
                em.onComplete()
                // return@create leaves the lambda, so no request is built.
                return@create
            }

            val builder = HttpManager.createBasicRequest(context)
                    .baseUrl("https://api.service.example/action.ashx/userinfoaction/6011")

            applyBundle(builder, extras)

            // The body is parsed as plain Any; no typed payload comes back.
            val response = builder.buildCall().execute(Any::class.java)
            em.onNext(response)
            em.onComplete()
        })
    }

    fun fetchMessages(context: Context, extras: Bundle?): Observable<HttpResponse<MessageListResponse>> {

        return Observable.create({ em ->
            if (LoginAuthen.instance.isLoggedIn) {
                LoginAuthen.instance.initConfig(context)
            }

            // This runs whether or not the user is signed in; only initConfig depends on login.
            val builder = HttpManager.createBasicRequest(context)
                    .baseUrl("https://api.service.example/action.ashx/userinfoaction/6009")

            applyBundle(builder, extras)

            // Exceptions thrown by execute reach subscribers as onError, because Observable.create
            // catches them.
            val response = builder.buildCall().execute(MessageListResponse::class.java)
            em.onNext(response)
            em.onComplete()
        })
    }

    /**
     * Same flow as fetchMessages, against a different endpoint.
     */
    fun fetchMessageCentre(context: Context, extras: Bundle?): Observable<HttpResponse<MessageListResponse>> {

        return Observable.create({ em ->
            if (LoginAuthen.instance.isLoggedIn) {
                LoginAuthen.instance.initConfig(context)
            }

            val builder = HttpManager.createBasicRequest(context)
                    .baseUrl("https://api.service.example/action.ashx/userinfoaction/6035")

            applyBundle(builder, extras)

            val response = builder.buildCall().execute(MessageListResponse::class.java)
            em.onNext(response)
            em.onComplete()
        })
    }

    fun fetchUnreadCount(context: Context, extras: Bundle?): Observable<HttpResponse<Int>> {

        return Observable.create({ em ->
            if (LoginAuthen.instance.isLoggedIn) {
                LoginAuthen.instance.initConfig(context)
            }

            val builder = HttpManager.createBasicRequest(context)
                    .baseUrl("https://api.service.example/action.ashx/userinfoaction/6022")

            applyBundle(builder, extras)

            // The body is parsed directly into an Int rather than a wrapper object.
            val response = builder.buildCall().execute(Int::class.java)
            em.onNext(response)
            em.onComplete()
        })
    }
}
