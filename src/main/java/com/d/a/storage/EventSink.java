package com.d.a.storage;

import android.content.Context;
import android.text.TextUtils;

import com.dalneno.executor.TaskExecutor;
import com.sdk.analytics.storage.model.EventRecord;
import com.sdk.analytics.storage.model.LoginRecord;
import com.talmetec.upload.BatchUploader;
import com.talmetec.upload.StatsHttpClient;
import com.talmetec.upload.LoginUploader;
import com.vellano.analytics.AnalyticsAgent;

/**
 * 统计核心交来的启动和事件：写入 SessionRecordStore，再按发送策略（AnalyticsConfig）交给上传任务。
 * 启动上报登录记录；事件在策略 0 时随即上传，策略 1 时按间隔上传；仅 WiFi 时非 WiFi 不上传。
 */
public class EventSink implements AnalyticsAgent.Sink {

    public EventSink(Context context) {
        AppConfig.context = context.getApplicationContext();
        SessionRecordStore.createHelper();
    }

    @Override
    public void onLaunch(Context context, int appId, String channel, long millis) {
        if (!TextUtils.isEmpty(channel)) {
            AppConfig.channelInfo.channel = channel;
        }
        LoginRecord record = new LoginRecord();
        record.millis = millis;
        record.uid = AppConfig.uid;
        record.netMode = DeviceInfo.getNetworkType();
        SessionRecordStore.insertLogin(record);
        send(true);
    }

    @Override
    public void onEvent(Context context, int eventId, String label, String params, long millis, long session) {
        EventRecord record = new EventRecord();
        record.id = eventId;
        record.uid = AppConfig.uid;
        record.netMode = DeviceInfo.getNetworkType();
        record.millis = millis;
        record.session = session;
        record.label = label;
        record.params = params;
        SessionRecordStore.insertEvent(record);
        if (AnalyticsConfig.isNotSendPolicyOne() || AnalyticsConfig.isIntervalElapsed()) {
            send(false);
        }
    }

    private void send(final boolean login) {
        if (AnalyticsConfig.isWifiOnly() && !DeviceInfo.isWifiConnected()) {
            return;
        }
        final Context context = AppConfig.context;
        TaskExecutor.executeSerially(new Runnable() {
            @Override
            public void run() {
                if (login) {
                    StatsHttpClient.upload(new LoginUploader(context));
                }
                BatchUploader batch;
                do {
                    batch = new BatchUploader(context);
                } while (StatsHttpClient.upload(batch) && !batch.canAcceptMore());
                AnalyticsConfig.touchLastTick();
            }
        });
    }
}
