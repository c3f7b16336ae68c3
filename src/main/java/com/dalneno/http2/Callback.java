package com.dalneno.http2;

import java.io.IOException;

/**
 * 处理结果回调
 *
 */
public interface Callback {
  /**
   * 处理失败
   */
  void onFailure(Call call, IOException e);

  /**
   * 处理成功
   *
   * <p>Note that transport-layer success (receiving a HTTP response code,
   * headers and body) does not necessarily indicate application-layer
   * success: {@code response} may still indicate an unhappy HTTP response
   * code like 404 or 500.
   */
  void onResponse(Call call, Response response) ;
}
