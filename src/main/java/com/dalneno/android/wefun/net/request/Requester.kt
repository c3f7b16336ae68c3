/*
 * Contract turning a Context and optional extras into a response Observable, possibly null.
 */
package com.dalneno.android.wefun.net.request

import android.content.Context
import android.os.Bundle
import io.reactivex.Observable
import com.dalneno.http.core.HttpResponse

interface Requester<T> {

    fun create(context: Context, extras: Bundle?): Observable<HttpResponse<T>>?
}
