package com.talmetec.upload;

import android.net.Proxy;
import android.text.TextUtils;
import android.util.Log;

import com.d.a.storage.AppConfig;
import com.d.a.storage.DeviceInfo;
import com.d.a.storage.AnalyticsLog;
import com.dalneno.http.HttpConfig;
import com.dalneno.http.HttpManager;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class StatsHttpClient {

    private String url;

    public StatsHttpClient(String url) {
        this.url = url;
    }

    /**
     * 上传数据，发送服务器 并接受服务器返回的结果
     */
    public static boolean upload(UploadTask task) {
        StatsHttpClient client = new StatsHttpClient(task.getUrl());
        byte[] data = task.getPayload();
        if(data == null) {
            return true;
        }

        int status = client.post(data);
        if(status >= 200 && status < 300) {
            return task.handleResponse(client.responseBody);
        } else {
            Log.d("9Analytics", String.format("Action %d, Http Status %d", task.getType(), status));
            return false;
        }
    }

    private byte[] responseBody;

    /**
     * With HttpConfig's server set (e.g. a local server), the request goes there with its path kept.
     */
    private static String serverUrl(String url) throws java.net.MalformedURLException {
        HttpConfig config = HttpManager.getInstance().getConfig();
        if (config == null || TextUtils.isEmpty(config.getServerUrl())) {
            return url;
        }
        return config.getServerUrl().replaceAll("/+$", "") + new URL(url).getFile();
    }

    public int post(byte[] payload) {
        HttpURLConnection conn = null;
        try {
            URL URL = new URL(serverUrl(url));
            if (! DeviceInfo.isCdmaOrWapNetwork(AppConfig.context)) {
                conn = (HttpURLConnection) URL.openConnection();
            } else {
                String proxyHost = Proxy.getDefaultHost();
                int proxyPort = Proxy.getDefaultPort();
                if (proxyHost != null && proxyPort != -1) {
                    conn = (HttpURLConnection) URL.openConnection(new java.net.Proxy(
                            java.net.Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
                } else {
                    conn = (HttpURLConnection) URL.openConnection();
                }
            }

            conn.setRequestMethod("POST");
            conn.setConnectTimeout(25 * 1000);
            conn.setReadTimeout(15 * 1000);
            conn.setAllowUserInteraction(false);

            conn.setRequestProperty("Content-Type",
                    "application/octet-stream");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Content-Length",
                    Integer.toString(payload.length));
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Sending the data
            DataOutputStream out = new DataOutputStream(
                    conn.getOutputStream());
            out.write(payload);
            out.flush();
            out.close();

            int status = conn.getResponseCode();
            if(status >= 200 && status < 300) {
                InputStream in = conn.getInputStream();
                int clen = conn.getContentLength();
                if (clen < 0) {
                    clen = 1024;
                }

                ByteArrayBuffer buffer = new ByteArrayBuffer(clen);
                int read = 0;
                byte[] bytes = new byte[256];
                while(true) {
                    read = in.read(bytes);
                    if(read == - 1) {
                        break;
                    }
                    buffer.append(bytes, 0, read);
                }
                in.close();

                responseBody = buffer.toByteArray();
                AnalyticsLog.log("9Analytics", String.format("Receive bytes:%d", responseBody.length));
            }

            return status;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
