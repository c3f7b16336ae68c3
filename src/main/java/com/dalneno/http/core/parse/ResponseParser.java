/*
 * Defines the callback contract for an HTTP call. parseResponse converts the raw response, and
 * onSuccess and onFailure receive the outcome. onStart and onData are optional hooks that do
 * nothing unless overridden.
 */
package com.dalneno.http.core.parse;

import com.dalneno.http.core.HttpCall;
import com.dalneno.http.core.HttpResponse;

import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Type;

import org.json.JSONException;

/**
 * Http请求回调接口
 */

public abstract class ResponseParser<T> {

    /**
     * Shared instance whose parseResponse returns null and whose success and failure callbacks
     * ignore their arguments.
     */
    public static ResponseParser DEFAULT = new ResponseParser() {

        @Override
        public HttpResponse parseResponse(HttpCall httpCall, Response response, Type type, String url) {
            return null;
        }

        @Override
        public void onSuccess(HttpResponse result, String tag) {

        }

        @Override
        public void onFailure(HttpCall call, int errCode, String error, Exception e) {

        }
    };

    public abstract HttpResponse<T> parseResponse(HttpCall httpCall, Response response, Type type, String url) throws IOException, JSONException;

    public abstract void onSuccess(HttpResponse<T> result, String tag);

    public void onData(T t, String module) {
    }

    public abstract void onFailure(HttpCall call, int apiCode, String errMsg, Exception e);

    public void onStart(HttpCall call, String module) {
    }
}
