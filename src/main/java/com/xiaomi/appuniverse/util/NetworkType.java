/*
 * Network kinds, each carrying a short label in its public type field, such as "wifi" for
 * TYPE_WIFI.
 */
package com.xiaomi.appuniverse.util;

public enum NetworkType {
    TYPE_UNKNOWN("unknown"),
    TYPE_WIFI("wifi"),
    TYPE_2G("2G"),
    TYPE_3G("3G"),
    TYPE_4G("4G");

    public final String type;

    NetworkType(String type) {
        this.type = type;
    }
}
