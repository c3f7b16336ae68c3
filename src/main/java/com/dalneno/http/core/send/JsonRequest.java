/*
 * Posts a pre-serialised JSON string as a text/json UTF-8 body to the base URL, and derives
 * encryptType from that URL's path through NetUtil.
 */
package com.dalneno.http.core.send;

import android.content.Context;

import com.dalneno.http.net.NetUtil;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.util.HashMap;

public class JsonRequest extends AbstractRequest {

    private String body;

    public JsonRequest(Context context, String baseUrl, String tag, int type, HashMap<String, String> headers, String body) {
        super(context, baseUrl, tag, type, headers);
        // Runs after the base constructor has already applied the url, tag and headers.
        encryptType = NetUtil.parseIdFromPath(baseUrl);
        this.body = body;
    }

    @Override
    protected Request buildRequest(RequestBody body) {
        return requestBuilder.post(body).build();
    }

    @Override
    protected RequestBody createBody() {
        return RequestBody.create(MediaType.parse("text/json; charset=utf-8"), body);
    }

    @Override
    public String getBodyString() {
        // Returns the same string that createBody posts.
        return body;
    }
}
