package com.dalneno.http2;

import com.dalneno.io.BufferSource;
import com.dalneno.http2.internal.Util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A one-shot stream from the origin server to the client application. Like
 * {@link Request}, a response body may only be consumed once.
 *
 * <p>Response bodies are streams, and must be closed to release their underlying resources.
 * However, since the bytes of the body are often consumed immediately, conveniences like
 * {@link #string()} will close the body automatically.
 */
public abstract class ResponseBody implements Closeable {

  /** Returns the Content-Type header for this body. */
  public abstract MediaType contentType();

  /** Returns the number of bytes in that will be returned by {@link #bytes}, or -1 if unknown. */
  public abstract long contentLength();

  /**
   * Returns the response as a byte stream.
   *
   * <p>This method <b>must</b> be called at most once.
   */
  public abstract BufferSource source();

  /**
   * Returns the response as a byte stream.
   *
   * <p>This method <b>must</b> be called at most once.
   */
  public final InputStream byteStream() {
    // The caller owns the returned stream and must close it.
    return source().inputStream();
  }

  /**
   * Returns the response as a byte array.
   *
   * <p>This method <b>must</b> be called at most once. It is a convenience method for reading
   * the contents of this body in a {@code byte[]}. <pre>{@code
   *
   *   byte[] bytes = responseBody.bytes()
   *   ...
   *
   * }</pre>
   *
   * This method loads entire response body into memory. If the response body is very large this
   * may trigger an {@link OutOfMemoryError}. Prefer to stream the response body if this is a
   * possibility for your response.
   */
  public final byte[] bytes() throws IOException {
    long contentLength = contentLength();
    // A byte array can't hold more than Integer.MAX_VALUE bytes, so fail before reading anything.
    if (contentLength > Integer.MAX_VALUE) {
      throw new IOException("Cannot buffer entire body for content length: " + contentLength);
    }

    BufferSource source = source();
    byte[] bytes;
    try {
      bytes = source.readByteArray();
    } finally {
      // The source is closed even when reading throws.
      Util.closeQuietly(source);
    }
    // A value of -1 means the length is unknown, so it is not checked. Any other mismatch means
    // the body was truncated or over-long.
    if (contentLength != -1 && contentLength != bytes.length) {
      throw new IOException("Content-Length and stream length disagree");
    }
    return bytes;
  }

  /**
   * Returns the response as a string.
   *
   * <p>This method <b>must</b> be called at most once. It is a convenience method for reading
   * the contents of this body decoded as a string. Decoding will use UTF-8 if the body
   * defines no {@code Content-Type header}.
   *
   * <p>This method loads entire response body into memory. If the response body is very large this
   * may trigger an {@link OutOfMemoryError}. Prefer to stream the response body if this is a
   * possibility for your response.
   */
  public final String string() throws IOException {
    // Uses the Content-Type charset when given, otherwise UTF-8.
    return new String(bytes(), charset().name());
  }

  private Charset charset() {
    MediaType contentType = contentType();
    return contentType != null ? contentType.charset(Util.UTF_8) : Util.UTF_8;
  }

  /** Closes the response body. Equivalent to {@code responseBody.source().close()}. */
  @Override public void close() {
    // This calls source(), so it counts as that method's single use.
    Util.closeQuietly(source());
  }
}
