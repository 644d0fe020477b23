package com.xiaomi.appuniverse.util;

/**
 * Possible reachability results; UNKNOWN is used when none of the others was determined.
 */
public enum NetworkAccessibility {
    ACCESSABLE,//可用
    NOT_CONNECTED,//网络未连通
    CAPTIVE_PORTAL,//强制门户网络
    OTHER_UNACCESSIBLE,//其他网络错误
    NOT_SUPPORTED,//不支持
    UNKNOWN//未知
}
