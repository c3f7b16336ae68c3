package com.dalneno.http.core;

/**
 * 一次http请求的结果：响应头中的结果码、结果消息和Idf，响应体文本，以及按类型解析出的data。
 */
public class HttpResponse<T> {

    /** 结果码，0 表示成功；没有收到响应头时保持 -1 */
    public int resultCode = -1;

    /** 结果码对应的消息 */
    public String resultMessage;

    /** 响应头 Idf 的值 */
    public String extraData;

    /** 解密后的响应体文本 */
    public String json;

    /** 从响应体解析出的数据 */
    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public boolean isSuccess() {
        return resultCode == 0;
    }
}
