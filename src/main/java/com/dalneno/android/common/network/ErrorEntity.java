package com.dalneno.android.common.network;

import com.dalneno.http.core.HttpResponse;

/**
 * 请求失败的原因：服务端返回的结果码和消息，或请求本身抛出的异常（如没有网络）。
 */
public class ErrorEntity {

    private final int code;

    private final String message;

    public ErrorEntity(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorEntity(HttpResponse<?> response) {
        this(response.resultCode, response.resultMessage);
    }

    public ErrorEntity(Throwable throwable) {
        this(-1, throwable.getMessage());
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
