package com.dalneno.http.core.intercept;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

/**
 * Sends every request to one server (HttpConfig serverUrl, e.g. "http://127.0.0.1:8123"): the
 * scheme, host and port are replaced, the path and query are kept.
 */
public class ServerUrlInterceptor implements Interceptor {

    private final HttpUrl server;

    public ServerUrlInterceptor(String serverUrl) {
        this.server = HttpUrl.get(serverUrl);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url().newBuilder()
                .scheme(server.scheme())
                .host(server.host())
                .port(server.port())
                .build();
        return chain.proceed(request.newBuilder().url(url).build());
    }
}
