/*
 * Chooses an IOverrideUrlLoadingHandler for a url by checking, in order, empty input, opaque URIs,
 * an _external flag or unprocessable scheme, and Google Play links, and falls back to the default
 * handler.
 */
package com.xiaomi.appuniverse.common.webview;

import android.net.Uri;

import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.TextUtils;

public class OverrideUrlLoadingFactory {
    private static final String SCHEME_FILE = "file";
    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";

    private static boolean isGooglePlayUrl(Uri uri) {
        return TextUtils.equalsAny(uri.getScheme(), SCHEME_HTTP, SCHEME_HTTPS)
                && uri.getHost().equals("play.google.com");
    }

    /**
     * A file url with no host is processable only if pages may load from storage or its path is
     * internal, and any file path containing "../" is refused; any exception thrown while checking
     * also yields false.
     */
    private static boolean isProcessableScheme(Uri uri) {
        boolean processable = TextUtils.equalsAny(uri.getScheme(), SCHEME_HTTP, SCHEME_HTTPS, SCHEME_FILE);
        try {
            if (TextUtils.equals(uri.getScheme(), SCHEME_FILE)) {
                String host = uri.getHost();
                String path = uri.getPath();
                if (TextUtils.isEmpty(host)) {
                    if (!WebResourceManager.checkIfLoadPageFromStorage() && !FileUtils.isInternalPath(path)) {
                        return false;
                    }
                }
                if (path.contains("../")) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return processable;
    }

    public static IOverrideUrlLoadingHandler of(String url) {
        if (TextUtils.isEmpty(url)) {
            return new DefaultOverrideUrlLoadingHandler();
        }
        Uri uri = Uri.parse(url);
        // Checked before query parameters because Uri.getBooleanQueryParameter throws on opaque
        // URIs.
        if (uri.isOpaque()) {
            return new OpaqueOverrideUrlLoadingHandler(); // protocal includes "javascript:" "mailto:", etc
        }
        // _external counts as true unless its value is "false" or "0", so ?_external=1 routes to
        // the external handler.
        if (uri.getBooleanQueryParameter("_external", false) || !isProcessableScheme(uri)) {
            return new ExternalOverrideUrlLoadingHandler();
        }

        if (isGooglePlayUrl(uri)) {
            return new GoogleOverrideUrlLoadingHandler();
        }

        return new DefaultOverrideUrlLoadingHandler();
    }
}
