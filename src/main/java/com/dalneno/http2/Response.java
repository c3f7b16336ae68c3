package com.dalneno.http2;

/**
 * An HTTP response, as returned by a {@link Call} and passed to a {@link Callback}.
 */
public final class Response {
}
