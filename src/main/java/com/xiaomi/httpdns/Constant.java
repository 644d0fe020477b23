/*
 * Holds the SDK's global settings and fixed limits, all as static fields. USE_NET, DEBUG,
 * LOG_DEBUG, ONE_TRACK_APP_ID and APP_CHANNEL are mutable, and other code reads them at run time,
 * so they should be set before HttpDnsManager.init.
 */
package com.xiaomi.httpdns;

import java.util.UUID;

public class Constant {
    public static String ONE_TRACK_APP_ID = "YOUR_ONE_TRACK_APP_ID";
    public static String APP_CHANNEL = "default";//接入后设置为你们的app渠道
    public static final String AC = "httpMiDns";
    /**
     * Generated once when the class loads, so every report sent in the same process carries the
     * same id.
     */
    public static final String TRACK_ID = UUID.randomUUID().toString();
    public static boolean DEBUG = BuildConfig.DEBUG;
    public static boolean LOG_DEBUG = BuildConfig.DEBUG;
    public static boolean USE_NET = false;
    //网络请求时间为15秒
    public static final int NET_TIME_OUT = 15000;
    //默认的ttl
    public static final int DEFAULT_TTL = 240;
    public static final int DAY_TIME_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    public static final int MAX_CACHE_CONFIG_IP = 60 * 60 * 1000;
    public static final int MAX_CONFIG_IP_SIZE = 5;
    // dns的优先级
    public static final int PRIORITY_LOCAL_DNS = 0;
    public static final int PRIORITY_MI_DNS = 1;
    public static final int TYPE_IDC = 1;
    public static final int TYPE_CDN = 2;
    public static final int DEFAULT_MI_DNS_TIME_OUT = 3000;
    public static final int DEFAULT_LOCAL_DNS_TIMEOUT = 1000;
}
