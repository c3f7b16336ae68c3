package com.dalneno.http2;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * A Content-Type value such as "text/plain; charset=utf-8".
 */
public final class MediaType {
  private final String charset;

  public MediaType(String mediaType) {
    String found = null;
    for (String part : mediaType.split(";")) {
      String[] pair = part.trim().split("=", 2);
      if (pair.length == 2 && pair[0].trim().toLowerCase(Locale.US).equals("charset")) {
        found = pair[1].trim().replace("\"", "");
      }
    }
    this.charset = found;
  }

  /**
   * Returns the charset of this media type, or defaultValue if it names none or one this runtime
   * does not support.
   */
  public Charset charset(Charset defaultValue) {
    try {
      return charset != null ? Charset.forName(charset) : defaultValue;
    } catch (IllegalArgumentException e) {
      return defaultValue;
    }
  }
}
