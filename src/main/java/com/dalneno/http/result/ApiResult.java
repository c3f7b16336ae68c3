/*
 * Plain holder for the outcome of an API call: a result code and message, an extra code and data
 * string, and the raw response JSON.
 */
package com.dalneno.http.result;

/**
 * 请求返回结果的外部结构
 */

public class ApiResult {


    /**
     * 是否请求场景获取正确的数据
     */
    private boolean success=false;
    /**
     * 请求结果状态码
     */
    private int resultCode=-1;
    /**
     * 对应上面请求状态码的消息
     */
    private String resultMessage ;

    /** 额外的状态码 */
    private int extraCode = 0;
    /** 额外的数据 */
    private String extraData;

    /**
     * 源数据
     */
    private String responseJson;

    /**
     * Stays -1 until setResultCode is called.
     */
    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    /**
     * Defaults to 0 when never set.
     */
    public int getExtraCode() {
        return extraCode;
    }

    public void setExtraCode(int extraCode) {
        this.extraCode = extraCode;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public String getResponseJson() {
        return responseJson;
    }

    public void setResponseJson(String responseJson) {
        this.responseJson = responseJson;
    }


    /**
     * Prints the code, the message and the raw JSON, in that order.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("resultCode=" + resultCode + ";");
        sb.append("resultMessage=" + resultMessage);
        sb.append("responseJson=" + responseJson + ";");
        return sb.toString();
    }
}
