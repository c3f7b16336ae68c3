/*
 * Fluent builder base that collects the URL, params, headers, retry count, encryption flag and
 * mode. Each setter returns this, cast to the subclass type T, so chained calls keep access to
 * subclass methods. The maps are created lazily as LinkedHashMaps, so headers and params keep the
 * order in which they were added.
 */
package com.dalneno.http.core.request;

import com.dalneno.http.header.HeaderProvider;

import java.util.HashMap;
import java.util.LinkedHashMap;

public abstract class RequestBuilder<T extends RequestBuilder> {
    protected HashMap<String, Object> params;
    protected HashMap<String, String> headers;
    protected String url;
    protected String baseUrl;
    protected int retries = 0;
    protected boolean encrypt;
    protected int mode;

    @SuppressWarnings("unchecked")
    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T baseUrl(String url) {
        this.baseUrl = url;
        return url(url);
    }

    @SuppressWarnings("unchecked")
    public T setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T addHeader(String key, String value) {
        if (headers == null) headers = new LinkedHashMap<>();
        headers.put(key, value);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T addParam(String key, String value) {
        if (params == null) params = new LinkedHashMap<>();
        params.put(key, value);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T addLongParam(String key, long value) {
        // Numbers are stored as decimal strings, e.g. 42L becomes "42"; only addObjectParam keeps
        // a non-string value.
        return addParam(key, String.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    public T addIntParam(String key, int value) {
        return addParam(key, String.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    public T addObjectParam(String key, Object value) {
        if (params == null) params = new LinkedHashMap<>();
        params.put(key, value);
        return (T) this;
    }

    protected abstract HeaderProvider createHeaders();
}
