/*
 * Hashes the UTF-8 bytes of a string with MD5 and spells the 16-byte digest as 32 hex digits; if
 * the platform has no MD5 the error is logged and an empty string is returned.
 */
package app.dns.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.dns.cache.DnsUtils;

/**
 * Signs DNS server requests: the lower-case hex MD5 of the joined request fields.
 */
public class SignUtils {
    public static String sign(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Setting bit 8 forces three hex digits so substring(1) keeps the leading zero:
                // byte 0x0A becomes 0x10A, "10a", then "0a".
                hex.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            DnsUtils.logError(e.getMessage());
            return "";
        }
    }
}
