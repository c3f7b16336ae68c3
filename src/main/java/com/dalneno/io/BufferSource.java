package com.dalneno.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * A source of bytes that can be read as a stream or all at once.
 */
public interface BufferSource extends Closeable {

  InputStream inputStream();

  byte[] readByteArray() throws IOException;
}
