/*
 * Compresses a byte array in memory with GZIP, returning null for null or empty input or when
 * compression fails.
 */
package com.dalneno.http.net;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {

    /**
     * 压缩
     */
    public static byte[] gzip(byte[] str) {
        if (str == null || str.length == 0) {
            return null;
        }
        ByteArrayOutputStream out = null;
        GZIPOutputStream gzip = null;
        byte[] b = null;
        try {
            out = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(out);
            gzip.write(str);
            // Closing before toByteArray is required: close writes the remaining deflate output
            // and the GZIP trailer, and reading earlier gives a truncated stream.
            gzip.close();
            b = out.toByteArray();
            out.flush();
            out.close();
            return b;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
