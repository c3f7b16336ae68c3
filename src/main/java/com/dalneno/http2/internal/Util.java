package com.dalneno.http2.internal;

import java.io.Closeable;
import java.nio.charset.Charset;

public final class Util {
  public static final Charset UTF_8 = Charset.forName("UTF-8");

  private Util() {
  }

  /**
   * Closes closeable, ignoring any checked exception. Does nothing if closeable is null.
   */
  public static void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (RuntimeException rethrown) {
        throw rethrown;
      } catch (Exception ignored) {
      }
    }
  }
}
