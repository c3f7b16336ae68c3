/*
 * Holds the outcome of a request: whether the call failed or timed out, the server's result code
 * and message from the response headers, the body encryption type that decided how the body was
 * decoded, and the decoded body text. ApiClient creates one per client and updates that same
 * object on each request.
 */
package com.dalneno.executor;

import java.io.Serializable;

public class ApiResult implements Serializable {

	private boolean failed = false;
	
	private boolean timedOut = false;

	/**
	 * Stays -1 until a ResultCode header arrives, and becomes -1 again when that header is not a
	 * number.
	 */
	private int resultCode = -1;

	private String resultMessage;

	private String responseJson;

	private int encryptType = 0;

	/**
	 * 获取请求是否失败
	 */
	public boolean isFailed() {
		return failed;
	}
	
	/**
	 * 发起HTTP调用，是否成功
	 */
	public boolean isSuccess() {
		// Needs both no transport failure and a ResultCode of exactly 0; a missing header leaves
		// -1, which does not count as success.
		if (!failed && resultCode == 0)
			return true;
		else
			return false;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public void setTimedOut(boolean timedOut) {
		this.timedOut = timedOut;
	}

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
	 * 获取响应包体加密方式
	 * 
	 * @return 0: 明文；1: gzip；
	 */
	public int getEncryptType() {
		return encryptType;
	}

	public void setEncryptType(int encryptType) {
		this.encryptType = encryptType;
	}

	public String getResponseJson() {
		return responseJson;
	}

	public void setResponseJson(String responseJson) {
		this.responseJson = responseJson;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("resultCode=" + resultCode + ";");
		sb.append("resultMessage=" + resultMessage + ";");
		sb.append("responseJson=" + responseJson + ";");
		return sb.toString();
	}

}
