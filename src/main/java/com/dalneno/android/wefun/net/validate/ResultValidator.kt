/*
 * Interceptor that hands non-empty server bodies to ResponseParser and rejects empty ones with
 * false before any parsing.
 */
package com.dalneno.android.wefun.net.validate

import android.text.TextUtils
import com.dalneno.http.core.HttpResponse
import com.dalneno.http.core.Interceptor

class ResultValidator : Interceptor {

    private val parser: ResponseParser = ResponseParser()

    override fun <T> validate(result: HttpResponse<T>, serverResponse: String, code: Int, url: String): Boolean {
        return if (!TextUtils.isEmpty(serverResponse)) {
            parser.handleResponse(result, serverResponse, code)
        } else false
    }
}
