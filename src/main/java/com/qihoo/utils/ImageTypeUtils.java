/*
 * Checks the first six bytes of a file for a GIF signature; a failed read or a short file counts
 * as not animated.
 */
package com.qihoo.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageTypeUtils {

    /** True for a GIF file (read from its header, not its name). */
    public static boolean isAnimated(String path) {
        if (path == null) {
            return false;
        }
        byte[] head = new byte[6];
        try (InputStream in = new FileInputStream(path)) {
            // A file under six bytes, or one read returning fewer, gives false.
            if (in.read(head) != head.length) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        String sig = new String(head, java.nio.charset.StandardCharsets.US_ASCII);
        return sig.equals("GIF87a") || sig.equals("GIF89a");
    }
}
