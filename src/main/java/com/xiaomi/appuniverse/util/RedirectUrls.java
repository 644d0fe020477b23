/*
 * Holds the urlKey values that select redirect pages and builds the redirect address for one of
 * them.
 */
package com.xiaomi.appuniverse.util;

public class RedirectUrls {
    public static final String URL_FIRST_RECOMMEND = "https://market.example/hd/apm-h5-cdn/cdn-essential-firstV6.html?enter=more&loadingViewTimeout=10000&a_hide=true&s_layoutAsHide=true&n_transcluent=true&n_layoutAsHide=true&urlKey=essential-first-v4";
    public static final String KEY_FIRST_ESSENTIAL = "essential-first";
    public static final String KEY_FIRST_PROVISION_V2 = "provision-firstV2";
    public static final String KEY_FIRST_ESSENTIAL_V4 = "essential-first-v4";
    public static final String KEY_FIRST_DYNAMIC = "dynamic-first";
    public static final String KEY_FIRST_PROVISION = "provision-first";
    /**
     * Query parameter name under which buildUrl passes the key; URL_FIRST_RECOMMEND already
     * carries it, with the same value as KEY_FIRST_ESSENTIAL_V4.
     */
    public static final String KEY_NAME = "urlKey";
    public static final String KEY_PREFIX_GLOBAL = "intl-";
    public static final String KEY_RECALL_RECOMMEND = "essential-recall";
    public static final String KEY_OTA_RECOMMEND = "ota_url";

    /**
     * Appends the key as urlKey to Constants.REDIRECT_URL through UriUtils; for example,
     * buildUrl(KEY_RECALL_RECOMMEND) adds urlKey=essential-recall.
     */
    public static String buildUrl(String key) {
        return UriUtils.appendParameter(Constants.REDIRECT_URL, KEY_NAME, key);
    }
}
