package com.talmetec.upload;

import android.content.Context;

import java.nio.charset.StandardCharsets;

/**
 * 一次统计上传：地址、类型和优先级，包体由 buildPayload 生成（null 表示没有要发送的数据），
 * 服务器的回复交给 onResponse。
 */
public abstract class UploadTask {

    protected int priority;

    protected int type;

    protected String url;

    public UploadTask(Context context) {
    }

    protected abstract String buildPayload();

    protected void onResponse(String result) {
    }

    public String getUrl() {
        return url;
    }

    public int getType() {
        return type;
    }

    public byte[] getPayload() {
        String payload = buildPayload();
        return payload == null ? null : payload.getBytes(StandardCharsets.UTF_8);
    }

    public boolean handleResponse(byte[] body) {
        onResponse(body == null ? "" : new String(body, StandardCharsets.UTF_8));
        return true;
    }
}
