/*
 * Compresses text, encoded as UTF-8, into GZIP bytes in memory.
 */
package kd.taxc.bdtaxr.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/** GZIP 压缩 */
public class GZIPUtils {
    public static byte[] compress(String text) {
        // Null or empty text gives an empty array, not a GZIP stream with no content.
        if (text == null || text.isEmpty()) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the GZIP stream in try-with-resources writes the trailer before the buffer is
        // read.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // I/O failures are rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
