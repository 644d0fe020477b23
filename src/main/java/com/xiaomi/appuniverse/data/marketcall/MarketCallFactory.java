/*
 * Turns a method name into the IMarketCall that serves it, through one shared factory instance:
 * callers take a handler from create and then run its call. A name matches only when it equals one
 * of the public constants below.
 */
package com.xiaomi.appuniverse.data.marketcall;

/**
 * Picks the IMarketCall for the method name that MarketProvider.call receives. Each call gets a
 * new handler, except CheckAppsUpdate, which keeps its checked state between calls. An unknown
 * name gives null.
 */
public class MarketCallFactory {
    public static final String CHECK_APPS_UPDATE = "checkAppsUpdate";
    public static final String CHECK_APPS_UPDATE_WITH_AUTO_DOWNLOAD = "checkAppsUpdateWithAutoDownload";
    public static final String CHECK_SINGLE_APP_UPDATE = "checkSingleAppUpdate";
    public static final String CHECK_AUTO_UPDATE_STATE = "checkAutoUpdateState";
    public static final String SET_AUTO_UPDATE_STATE = "setAutoUpdateState";
    public static final String CHECK_SUPPORT_64_BIT_PACKAGE = "checkSupport64BitPackage";
    public static final String CHECK_SUPPORT_64_BIT_PACKAGES = "checkSupport64BitPackages";

    /**
     * Built when the class loads, so exactly one factory, and with it one CheckAppsUpdate, exists
     * per process.
     */
    private static final MarketCallFactory INSTANCE = new MarketCallFactory();

    /**
     * Every "checkAppsUpdate" request gets this same object, so whatever it holds is shared by all
     * those callers.
     */
    private final CheckAppsUpdate checkAppsUpdate = new CheckAppsUpdate();

    private MarketCallFactory() {
    }

    public static MarketCallFactory getInstance() {
        return INSTANCE;
    }

    public IMarketCall create(String scheme) {
        // A switch on a null String throws NullPointerException, so null is turned away here.
        if (scheme == null) {
            return null;
        }
        // Matching is exact and case-sensitive: "CheckAppsUpdate" falls through to default and
        // gives null.
        switch (scheme) {
            case CHECK_APPS_UPDATE:
                return checkAppsUpdate;
            case CHECK_APPS_UPDATE_WITH_AUTO_DOWNLOAD:
                return new CheckAppsUpdateWithAutoDownload();
            case CHECK_SINGLE_APP_UPDATE:
                return new CheckSingleAppUpdate();
            case CHECK_AUTO_UPDATE_STATE:
                return new CheckAutoUpdateState();
            case SET_AUTO_UPDATE_STATE:
                return new SetAutoUpdateState();
            case CHECK_SUPPORT_64_BIT_PACKAGE:
                return new CheckSupport64BitPackage();
            case CHECK_SUPPORT_64_BIT_PACKAGES:
                return new CheckSupport64BitPackages();
            default:
                return null;
        }
    }
}
