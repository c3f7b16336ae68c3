/*
 * Defines one blocking execute operation that returns a Response or throws IOException.
 */
package com.dalneno.http2;

import java.io.IOException;

/**
 * 一个请求
 */
public interface Call {

  Response execute() throws IOException;
}
