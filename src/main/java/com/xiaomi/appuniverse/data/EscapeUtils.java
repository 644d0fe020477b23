package com.xiaomi.appuniverse.data;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Escapes text for a JavaScript string literal (quotes, backslashes, control characters), so
 * that it can be passed into a page's script.
 */
public class EscapeUtils {

    public static String escapeJavaScript(String text) {
        return StringEscapeUtils.escapeJavaScript(text);
    }
}
