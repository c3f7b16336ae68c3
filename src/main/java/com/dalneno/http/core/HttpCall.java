/*
 * Runs one request, described by an AbstractRequest, through the OkHttp client that HttpManager
 * shares, either blocking or with callbacks. Both paths start in prepareCall, which builds the
 * Request and stores it and the Call in fields that later callbacks read. The blocking path parses
 * the raw response and, when a "data" field exists, reads the JSON again with Gson to give data
 * the caller's type. The callback path gives parsing to a ResponseParser, reports each outcome to
 * NetReporter, caches any extraData in LogDatabase and delivers onSuccess or onFailure on
 * HttpManager's executor.
 */
package com.dalneno.http.core;

import android.content.Context;
import android.text.TextUtils;

import com.dalneno.http.HttpManager;
import com.dalneno.http.db.LogDatabase;
import com.dalneno.http.core.intercept.LoggingInterceptor;
import com.dalneno.http.core.parse.ResponseParser;
import com.dalneno.http.core.send.AbstractRequest;
import com.dalneno.http.net.NetReporter;
import com.dalneno.http.net.NetUtil;

import com.google.gson.Gson;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpCall {

    private AbstractRequest params;

    private Context context;
    /**
     * Every prepareCall overwrites this. The async callbacks read it when reporting, so they see
     * whichever request was prepared last.
     */
    private Request request;
    private Call call;
    /**
     * At 0, prepareCall keeps the shared client's own timeout. A positive value replaces it, in
     * seconds.
     */
    private long connectTimeout;//连接超时（秒）
    private long readTimeout;//读超时（秒）
    private long writeTimeout;//写超时（秒）

    public HttpCall(Context context, AbstractRequest params) {
        this.params = params;
        this.context = context;
    }

    /**
     * <pre>
     *     同步调用：请求 /  执行 / 返回响应
     * </pre>
     *
     * @throws IOException
     */
    public Response executeRaw() throws IOException {
        // prepareCall also stores the Request and Call in the fields. execute() then blocks this
        // thread until a response arrives or an IOException is thrown.
        Call call = prepareCall(null);
        if (call != null) {
            return call.execute();
        }
        return null;
    }

    public <T> HttpResponse<T> execute(Class<T> clazz) {
        return executeTyped(clazz);
    }

    public <T> HttpResponse<T> executeTyped(final Type type) {

        HttpResponse response = null;
        try {
            Response resp = executeRaw();
            // This uses the parser in the http.parser package, not the callback ResponseParser
            // imported above. It yields the json and the success flag checked next.
            response = new com.dalneno.http.parser.ResponseParser().parse(params.getUrl(), resp);
            if (!TextUtils.isEmpty(response.json) && response.isSuccess()) {
                Gson gson = new Gson();
                JSONObject jsonObject = new JSONObject(response.json);
                // With no top-level "data" key there is nothing to convert, so the parsed response
                // is returned with data unset.
                if (!jsonObject.has("data")) {
                    return response;
                }
                // An ad-hoc ParameterizedType for HttpResponse<type> lets Gson build data as the
                // caller's type, for example HttpResponse<User> when type is User.class. Only that
                // data is copied onto the response.
                HttpResponse<T> httpResponse = gson.fromJson(response.json, new ParameterizedType() {
                    @Override
                    public Type[] getActualTypeArguments() {
                        return new Type[]{type};
                    }

                    @Override
                    public Type getRawType() {
                        return HttpResponse.class;
                    }

                    @Override
                    public Type getOwnerType() {
                        return null;
                    }
                });
                response.setData(httpResponse.getData());

            }
            return response;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached after an IOException or JSONException. The caller gets an empty HttpResponse
        // instead of an exception.
        return new HttpResponse<T>();
    }

    /**
     * <pre>
     *     异步回调
     * / 执行耗时工作
     * </pre>
     */
    public <T> void enqueue(ResponseParser<T> parser) {

        if (parser == null) {
            parser = ResponseParser.DEFAULT;
        }

        final ResponseParser<T> callbackParser = parser;
        // The call is prepared before onStart, so the request is already built, with this parser,
        // when the caller hears it began.
        Call call = prepareCall(callbackParser);
        if (call == null)
            return;
        //开始
        parser.onStart(this, params.getTag());

        //回调通过HttpManager的执行器分发
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, final IOException e) {
                sendFailure(HttpCall.this, -1, "failed", e, callbackParser);
                // There is no Response here, so null is passed, and the status comes from the
                // exception via NetReporter.errorCode.
                int status = NetReporter.errorCode(e);
                NetReporter.reportRequest(HttpManager.getInstance().getContext(), null, request, -1, status);
            }

            @Override
            public void onResponse(Call call, final Response r) {

                // A call cancelled after its response arrived still goes out as a failure and is
                // reported with status -997.
                if (call.isCanceled()) {
                    sendFailure(HttpCall.this, -1, "canceled", new IOException("call has been canceled"), callbackParser);
                    NetReporter.reportRequest(HttpManager.getInstance().getContext(), r, request, -1, -997);
                    return;
                }

                try {
                    //parse
                    HttpResponse<T> response = callbackParser.parseResponse(HttpCall.this, r, callbackParser.getClass(), params.getTag());
                    sendSuccess(response, callbackParser, params.getTag());
                    // The HTTP status is reported only after parsing succeeded. A parse exception
                    // goes to onFailure and skips this report.
                    NetReporter.reportRequest(HttpManager.getInstance().getContext(), r, request, -1, r.code());
                } catch (Exception e) {
                    e.printStackTrace();
                    sendFailure(HttpCall.this, -1, "rep error", e, callbackParser);
                    return;
                } finally {
                    // The body is closed after parsing in every case, so the parser must read it
                    // within parseResponse.
                    if (r.body() != null)
                        r.body().close();
                }
            }

            private void sendFailure(final HttpCall call, final int status, final String message, final Exception e,
                                     final ResponseParser parser) {

                // Both outcomes run on HttpManager's executor, not on OkHttp's network thread.
                HttpManager.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        parser.onFailure(call, status, message, e);
                    }
                });

            }

            private void sendSuccess(final HttpResponse<T> response,
                                     final ResponseParser<T> parser, final String tag) {
                // Caching runs synchronously on the network thread, before onSuccess is queued.
                cacheResponse(response);

                HttpManager.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        parser.onSuccess(response, tag);
                    }
                });
            }
        });
    }

    /**
     * Saves extraData under a key built from the URL and the request body's top-level fields. For
     * example, body {"id":7,"q":"a"} gives the map {id:"7", q:"a"}, because optString turns each
     * value into a string.
     */
    private <T> void cacheResponse(HttpResponse<T> response) {
        if (!TextUtils.isEmpty(response.extraData)) {
            HashMap<String, Object> map = new HashMap<>();
            try {
                // If the body is not a JSON object, the error is printed and buildCacheKey
                // receives an empty map.
                JSONObject jo = new JSONObject(getContent());
                for (Iterator<String> i = jo.keys(); i.hasNext(); ) {
                    String key = i.next();
                    map.put(key, jo.optString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogDatabase.getInstance(context).saveIdfLog(NetUtil.buildCacheKey(params.getUrl(), map), response.extraData);
            map.clear();
        }
    }

    public String getUrl() {
        return params != null ? params.getUrl() : "";
    }

    public String getContent() {
        return params.getBodyString();
    }

    private Call prepareCall(ResponseParser parser) {

        request = params.toRequest(parser);

        OkHttpClient client = HttpManager.getInstance().getClient();
        // A derived client, with an extra LoggingInterceptor, is built only when at least one
        // timeout is positive. Otherwise the shared client is used unchanged.
        if (connectTimeout > 0 || readTimeout > 0 || writeTimeout > 0) {
            OkHttpClient.Builder builder = client.newBuilder();//复制一份
            if (connectTimeout > 0) {
                builder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
            }
            if (readTimeout > 0) {
                builder.readTimeout(readTimeout, TimeUnit.SECONDS);
            }
            if (writeTimeout > 0) {
                builder.writeTimeout(writeTimeout, TimeUnit.SECONDS);
            }

            builder.addInterceptor(new LoggingInterceptor());
            client = builder.build();
        }
        call = client.newCall(request);
        return call;
    }
}
