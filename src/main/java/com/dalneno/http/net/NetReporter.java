/*
 * Builds one NetworkMonitor.NetEvent per request and hands it to NetworkMonitor.reportEvent. The
 * event combines OkHttp response and request headers, a DNS lookup of the host, the network type,
 * the app version and HttpManager's channel. Any exception raised while building or reporting is
 * printed and swallowed, so reporting never fails the caller. Two helpers resolve a host to an IP
 * string and map an IOException to a numeric error code.
 */
package com.dalneno.http.net;

import android.content.Context;
import android.text.TextUtils;

import com.dalneno.http.HttpManager;
import com.dalneno.util.apmstats.NetworkMonitor;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetReporter {

    public static void reportRequest(Context context, Response response, Request request,
                                     int transInterval, int errorCode) {

        try {
            NetworkMonitor.NetEvent netEvent = new NetworkMonitor.NetEvent();
            // The response may be null; then only the passed request is used. When a network
            // response exists, its request replaces the passed one below.
            if (response != null) {
                Response networkResponse = response.networkResponse();
                if (networkResponse != null) {
                    // OkHttp adds these timing headers to network responses. Sent 1000 and
                    // received 1250 give an interval of 250 ms. If both headers are missing, the
                    // defaults give 0 - (-1) = 1 and a requestTime of -1.
                    String sentMillis = networkResponse.header("OkHttp-Sent-Millis", "-1");
                    String receiveMillis = networkResponse.header("OkHttp-Received-Millis", "0");

                    int interval = (int) (Long.parseLong(receiveMillis) - Long.parseLong(sentMillis));

                    String contentLength = networkResponse.header("Content-Length");
                    netEvent.connectInterval = interval;
                    // A non-numeric Content-Length makes parseLong throw; the catch below then
                    // drops the whole event.
                    netEvent.responseLength = !TextUtils.isEmpty(contentLength) ? Long.parseLong(contentLength) : -1L;
                    netEvent.requestTime = Long.parseLong(sentMillis);
                    netEvent.resultCode = networkResponse.header("ResultCode");
                    // From here on, host, path and request length come from the request that
                    // produced the network response.
                    request = networkResponse.request();
                }
            }

            if (request != null) {
                String contentLength = request.header("Content-Length");
                netEvent.host = request.url().host();
                netEvent.path = request.url().url().getPath();
                // resolveHost does a blocking DNS lookup on the calling thread.
                netEvent.serverIP = resolveHost(netEvent.host);
                netEvent.requestLength = !TextUtils.isEmpty(contentLength) ? Long.parseLong(contentLength) : -1L;
            }

            netEvent.errorCode = errorCode;
            // The code of the NetworkType is stored, not its ordinal, so WiFi reports 10.
            netEvent.netMode = NetUtil.getNetworkType(context).getCode();
            netEvent.transInterval = transInterval;
            String divideVersion = AppInfo.getAppVersion(context);
            netEvent.divideVersion = divideVersion;
            String countryCode = HttpManager.getInstance().getChannel();
            // The HttpManager channel is what ends up in the countryCode field.
            netEvent.countryCode = countryCode;

            NetworkMonitor.reportEvent(context, netEvent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String resolveHost(String request) {
        String IPAddress;
        try {
            InetAddress ia = InetAddress.getByName(request);
            String url = ia.toString();
            int index = url.indexOf("/");
            IPAddress = url.substring(index + 1);
        } catch (UnknownHostException e) {
            IPAddress = "0.0.0.0";
            e.printStackTrace();
        }
        return IPAddress;
    }

    /**
     * 解析okhttp错误堆栈
     */
    public static int errorCode(IOException ioException) {
        // InterruptedIOException is checked first and also covers SocketTimeoutException, which
        // maps to -999. An unknown host maps to -998, and any other IOException to -1000.
        int errorType = -1000;
        if (ioException instanceof InterruptedIOException) {
            errorType = -999;
        } else if (ioException instanceof UnknownHostException) {
            errorType = -998;
        }
        return errorType;
    }

}
