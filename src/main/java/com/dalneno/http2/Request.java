package com.dalneno.http2;

/**
 * An HTTP request, as passed to and returned from an {@link Authenticator}.
 */
public final class Request {
}
