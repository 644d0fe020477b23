package com.xiaomi.appuniverse.util;

import java.util.regex.Pattern;

/**
 * Tells IP address literals from host names, by their form only (no lookup).
 */
public class InetAddressUtils {
    private static final Pattern IPV4 = Pattern.compile(
            "^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$");
    private static final Pattern IPV6_STANDARD = Pattern.compile("^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$");
    private static final Pattern IPV6_COMPRESSED = Pattern.compile(
            "^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$");

    /**
     * True for an IPv4 or IPv6 literal; an IPv6 one may be in brackets, as in a URL host.
     */
    public static boolean isIpAddress(String address) {
        if (address == null) {
            return false;
        }
        String text = address.trim();
        if (text.startsWith("[") && text.endsWith("]")) {
            text = text.substring(1, text.length() - 1);
        }
        return IPV4.matcher(text).matches() || IPV6_STANDARD.matcher(text).matches()
                || IPV6_COMPRESSED.matcher(text).matches();
    }
}
