/*
 * Small string helpers: an empty test that counts null as empty, and gzip compression of a
 * string's UTF-8 bytes into memory.
 */
package com.netease.LSMediaCapture.util.string;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public final class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The UTF-8 bytes of s, gzip-compressed; null when compression fails.
     */
    public static byte[] compressForGzip(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(s.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
        // The bytes are taken only after try-with-resources has closed the gzip stream, which
        // writes its trailer; taking them inside the try would give an incomplete stream.
        return out.toByteArray();
    }
}
