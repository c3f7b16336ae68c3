package com.dalneno.stats;

import android.content.Context;

import com.dalneno.e.http.HttpHelper;
import com.dalneno.executor.TaskExecutor;

import org.json.JSONObject;

/**
 * 登录上报：登录成功后把用户 id 和会话发到统计服务器（后台线程）。
 */
public class StatsReporter {
    private static final String URL = "http://appuse.stats.example/api2.ashx";
    private static final StatsReporter instance = new StatsReporter();

    public static StatsReporter getInstance() {
        return instance;
    }

    public void report(Context context, final long userId, final String userName) {
        TaskExecutor.executeSerially(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("type", "login");
                    json.put("userId", userId);
                    json.put("userName", userName);
                    json.put("time", System.currentTimeMillis());
                    HttpHelper.request(new HttpHelper.RequestParams.HttpRequestBuilder()
                            .url(URL).body(json.toString()).encryptType(0).build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
