/*
 * Base for typed HTTP requests: create wraps one blocking call in a cold Observable that builds
 * the request from the url, copies Bundle extras into parameters, executes it and emits the single
 * typed response. Subclasses fix T, because the response type is read back from their generic
 * superclass at run time.
 */
package com.dalneno.android.wefun.net.request

import android.content.Context
import android.os.Bundle
import io.reactivex.Observable
import java.lang.reflect.ParameterizedType
import com.dalneno.http.HttpManager
import com.dalneno.http.core.HttpResponse
import com.dalneno.http.core.request.RequestBuilder

open class BaseRequest<T>(private val url: String) : Requester<T> {

    override fun create(context: Context, extras: Bundle?): Observable<HttpResponse<T>>? {
        try {
            return Observable.create({ em ->
                val builder = HttpManager.createBasicRequest(context)
                        .baseUrl(url)

                applyBundle(builder, extras)

                // T is the type argument that the subclass gives, e.g. PostListResponse.
                val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
                // Works only when the runtime class directly extends BaseRequest with a concrete
                // type argument; otherwise the cast above throws inside the emitter and no request
                // is sent.
                val response = builder.buildCall().executeTyped<T>(type)
                em.onNext(response)
                em.onComplete()
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    protected fun applyBundle(builder: RequestBuilder<*>, extras: Bundle?) {
        extras?.let {
            if (extras.size() > 0) {
                for (key in extras.keySet()) {
                    val value = extras.get(key)
                    // Only Int, String and Long values become parameters; any other value type in
                    // the Bundle is skipped silently.
                    if (value is Int)
                        builder.addIntParam(key, value)
                    else if (value is String)
                        builder.addParam(key, value)
                    else if (value is Long)
                        builder.addLongParam(key, value)
                }
            }
        }
    }
}
