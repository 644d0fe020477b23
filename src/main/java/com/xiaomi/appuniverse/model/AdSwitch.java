/*
 * Turns each recommendation slot on or off from a boolean flag in the client config's adSwitch
 * map, looked up by key. The map is read again on every query and the flags are not cached. get
 * creates one shared instance on first use, and reset drops it so the next get builds a new one.
 * The two update slots that use the settings check also need that check to pass.
 */
package com.xiaomi.appuniverse.model;

import com.xiaomi.appuniverse.util.SettingsUtils;

public class AdSwitch {

    private static AdSwitch IMPL;

    public static AdSwitch get() {
        if (IMPL == null) {
            IMPL = new AdSwitch();
        }
        return IMPL;
    }

    /**
     * A missing key gives null, which counts as false, so a slot stays off unless the config sets
     * its flag to true.
     */
    private static boolean getConfig(String key) {
        Boolean config = ClientConfig.get().adSwitch.get(key);
        return config != null && config;
    }

    public static void reset() {
        IMPL = null;
    }

    public boolean isDownloadRecommendSupported() {
        return getConfig(Ad.DOWNLOAD);
    }

    public boolean isUpdateAppRelatedRecommendSupported() {
        // The settings check runs first, so when it is false the config map is not read at all.
        return SettingsUtils.shouldShowUpdateAppRelatedRecommend()
                && getConfig(Ad.UPDATE_APP_RELATED);
    }

    public boolean isUpdateGridRecommendSupported() {
        return SettingsUtils.shouldShowUpdateAppRelatedRecommend()
                && getConfig(Ad.UPDATE_GRID);
    }

    public boolean isUpdateHistoryGridRecommendSupported() {
        return getConfig(Ad.UPDATE_HISTORY_GRID);
    }

    public boolean isUpdateHistoryListRecommendSupported() {
        return getConfig(Ad.UPDATE_HISTORY_LIST);
    }

    public boolean isUpdateListRecommendSupported() {
        return getConfig(Ad.UPDATE_LIST);
    }

    /**
     * Keys into the config's adSwitch map; each one is read by exactly one of the is...Supported
     * methods.
     */
    public static class Ad {
        public static final String DOWNLOAD = "download";
        public static final String UPDATE_APP_RELATED = "updateAppRelated";
        public static final String UPDATE_GRID = "updateGrid";
        public static final String UPDATE_HISTORY_GRID = "updateHistoryGrid";
        public static final String UPDATE_HISTORY_LIST = "updateHistoryList";
        public static final String UPDATE_LIST = "updateList";
    }
}
