package com.dalneno.http.core;

/**
 * 响应拦截器：在响应体解析前拿到响应体文本和接口id（url最后一段）。
 * 返回 true 表示已处理（data 已由拦截器填好），不再保留原始文本。
 */
public interface Interceptor {

    <T> boolean validate(HttpResponse<T> result, String serverResponse, int code, String url);
}
