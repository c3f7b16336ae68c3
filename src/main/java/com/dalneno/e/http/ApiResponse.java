package com.dalneno.e.http;

import com.dalneno.executor.ApiResult;

/**
 * HttpHelper 请求的结果：结果码、结果消息（响应头）和解码后的响应体。
 */
public class ApiResponse extends ApiResult {

	/**
	 * 响应体文本；没有响应体时（如网络失败）为结果消息。
	 */
	public String getContent() {
		return getResponseJson() != null ? getResponseJson() : getResultMessage();
	}
}
