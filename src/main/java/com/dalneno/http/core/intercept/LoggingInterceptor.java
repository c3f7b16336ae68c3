/*
 * Logs each OkHttp exchange that passes through the chain. It logs the request URL, connection and
 * headers before sending, then the response URL, headers and wall-clock time measured around
 * chain.proceed. Last, it logs the gap between the OkHttp-Sent-Millis and OkHttp-Received-Millis
 * response headers.
 */
package com.dalneno.http.core.intercept;

import com.dalneno.http.LogUtil;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Locale;

/**
 * Logging Interceptor For Okhttp3.
 * Ok-elapsed-time = responseTime - requestTime
 */

public class LoggingInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long t1 = System.nanoTime();
        LogUtil.logError(String.format("Sending request %s on %s%n%s",
                request.url(), chain.connection(), request.headers()));
        Response response = chain.proceed(request);

        // Elapsed nanoseconds divided by 1e6 give milliseconds, e.g. 12,345,678 ns prints as
        // 12.3ms.
        long t2 = System.nanoTime();
        LogUtil.logError(String.format(Locale.getDefault(),"Received response for %s in %.1fms%n%s",
                response.request().url(), (t2 - t1) / 1e6d, response.headers()));
        try {
            // With the defaults -1 and 0, two absent headers log 0 - (-1) = 1ms; a non-numeric
            // value makes parseLong throw and this line is skipped.
            String requestTime = response.header("OkHttp-Sent-Millis", "-1");
            String responseTime = response.header("OkHttp-Received-Millis", "0");
            long elapsedTime = Long.parseLong(responseTime) - Long.parseLong(requestTime);
            LogUtil.logError("Ok-elapsed-time:" + elapsedTime + "ms");
        } catch (Exception e) {

        }
        return response;
    }
}
