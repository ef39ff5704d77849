/*
 * Produces the MD5 hex digest of a string's UTF-8 bytes; md5crypt returns the same value as md5.
 */
package kd.taxc.bdtaxr.common.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 摘要（32 位小写十六进制） */
public class MD5 {
    public static String md5(String text) {
        try {
            // String.valueOf turns a null input into the text "null", so null is hashed, not
            // rejected.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // %02x keeps leading zeros, so each byte gives two characters and the result is 32
                // characters long.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static String md5crypt(String text) {
        return md5(text);
    }
}
