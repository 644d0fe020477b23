/*
 * Holds fixed base URLs for app web and detail pages, which callers complete by appending, plus a
 * network-diagnosis URL.
 */
package com.xiaomi.appuniverse.util;

public class MarketConstants {
    public final static String DEFAULT_APP_WEB_URL_BASE = "http://app.market.example/detail/";
    public final static String DEFAULT_APP_DETAIL_URL_BASE = "https://app.market.example/details?id=";
    public final static String NETWORK_DIAGNOSE_URL = "https://www.baidu.com/";
}
