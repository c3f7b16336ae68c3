/*
 * Base for outgoing OkHttp requests. The constructor stores the URL, tag, type and headers and at
 * once configures a shared Request.Builder. newCall wraps this request in an HttpCall, and
 * toRequest later assembles the body through the createBody, interceptBody and buildRequest steps
 * that subclasses supply.
 */
package com.dalneno.http.core.send;

import android.content.Context;
import android.text.TextUtils;

import com.dalneno.http.core.HttpCall;
import com.dalneno.http.core.parse.ResponseParser;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.util.HashMap;

public abstract class AbstractRequest {

    protected Request.Builder requestBuilder = new Request.Builder();

    protected Context context;
    protected HashMap<String, String> headers;
    protected int encryptType;
    protected int type;
    protected String tag;
    protected String url;

    public AbstractRequest(Context context, String url, String tag, int type, HashMap<String, String> headers) {
        this.context = context;
        this.headers = headers;
        this.tag = tag;
        this.type = type;
        this.url = url;
        // Runs inside the superclass constructor, before subclass fields are assigned, so an
        // overriding applyHeaders cannot rely on subclass state.
        initRequest();
    }

    private void initRequest() {
        requestBuilder.url(url);
        // Without an explicit tag, the URL serves as the request tag.
        if (TextUtils.isEmpty(tag)) {
            requestBuilder.tag(url);
        } else {
            requestBuilder.tag(tag);
        }
        applyHeaders();
    }

    protected void applyHeaders() {
        if (headers == null) return;
        Headers.Builder builder = new Headers.Builder();
        for (String key : headers.keySet()) {
            builder.add(key, headers.get(key));
        }
        // Replaces every header already on the builder; OkHttp's Headers.Builder rejects null
        // names or values.
        requestBuilder.headers(builder.build());
    }

    public HttpCall newCall() {
        return new HttpCall(context, this);
    }

    public Request toRequest(ResponseParser callback) {
        RequestBody body = interceptBody(createBody(), callback);
        return buildRequest(body);
    }

    protected abstract Request buildRequest(RequestBody body);

    protected abstract RequestBody createBody();

    /**
     * Returns the body unchanged by default; subclasses may wrap or replace it, using the parser,
     * before it is posted.
     */
    protected RequestBody interceptBody(RequestBody body, ResponseParser callback) {
        return body;
    }

    public String getTag() {
        return tag;
    }

    public String getUrl() {
        return url;
    }

    public String getBodyString() {
        return "";
    }
}
