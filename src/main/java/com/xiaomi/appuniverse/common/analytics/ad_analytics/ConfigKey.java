/*
 * Holds the current feedback config key as static state: switchToDev or switchToProd sets it, and
 * getDeaultKey returns null until one of them has run.
 */
package com.xiaomi.appuniverse.common.analytics.ad_analytics;

public class ConfigKey {
    private static final String CONFIG_KEY_MARKET_PROD = "miappuniverse_adfeedback";
    private static final String CONFIG_KEY_MARKET_DEV = "miappuniverse_adfeedbacktest";

    private static String marketKey;

    private ConfigKey() {}

    public static String getDeaultKey() {
        return marketKey;
    }

    public static void switchToDev() {
        marketKey = CONFIG_KEY_MARKET_DEV;
    }

    public static void switchToProd() {
        marketKey = CONFIG_KEY_MARKET_PROD;
    }
}
