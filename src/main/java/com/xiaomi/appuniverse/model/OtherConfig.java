/*
 * Miscellaneous cloud settings. They cover the switches for clearing the badge by entry point and
 * caller origin, update intervals with a per-package list, a flag for showing a main download
 * view, and festival entries. Field initializers set the defaults used for keys missing from a
 * loaded Config. When no Config is loaded at all, the getters return their own defaults. get(sync)
 * picks CloudConfig's sync or plain accessor and substitutes an empty instance for null.
 */
package com.xiaomi.appuniverse.model;

import com.google.gson.annotations.SerializedName;
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfig;
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfigItem;

import java.util.ArrayList;
import java.util.List;

public class OtherConfig extends CloudConfigItem<OtherConfig.Config> {
    public static class SubScriptConfig {
        @SerializedName("clearByIconFromLauncher")
        public boolean clearByIconFromLauncher = true;
        @SerializedName("clearByMinePageFromLauncher")
        public boolean clearByMinePageFromLauncher = true;
        @SerializedName("clearByUpdatePageFromLauncher")
        public boolean clearByUpdatePageFromLauncher = true;
        @SerializedName("clearByIconFromThirdPart")
        public boolean clearByIconFromThirdPart = true;
        @SerializedName("clearByMinePageFromThirdPart")
        public boolean clearByMinePageFromThirdPart = true;
        @SerializedName("clearByUpdatePageFromThirdPart")
        public boolean clearByUpdatePageFromThirdPart = true;
        @SerializedName("showSubScriptSetting")
        public boolean showSubScriptSetting = false;
    }

    public static class UpdateConfig {
        @SerializedName("interval")
        public int interval = 24;
        @SerializedName("crawlerInterval")
        public int crawlerInterval = 120;
        @SerializedName("topPackageIntervalList")
        public List<String> topPackageIntervalList;
    }

    public static class Config {
        @SerializedName("c_subScript")
        public SubScriptConfig c_subScript = new SubScriptConfig();
        @SerializedName("showMainDownloadView")
        public boolean showMainDownloadView = false;
        @SerializedName("updateConfig")
        public UpdateConfig updateConfig = new UpdateConfig();
        @SerializedName("festivalConfigList")
        public List<FestivalConfigBean> festivalConfigList = new ArrayList<>();
    }

    /**
     * The version codes are Long with 0 as the default. The show times are kept as strings and are
     * not parsed here.
     */
    public class FestivalConfigBean {
        @SerializedName("festivalAlias")
        public String festivalAlias = "";
        @SerializedName("startVersionCode")
        public Long startVersionCode = 0l;
        @SerializedName("endVersionCode")
        public Long endVersionCode = 0l;
        @SerializedName("startShowTime")
        public String startShowTime = "";
        @SerializedName("endShowTime")
        public String endShowTime = "";
    }

    public int getInterval() {
        return getConfigs() != null ? getConfigs().updateConfig.interval : 24;
    }

    public int getCrawlerInterval() {
        return getConfigs() != null ? getConfigs().updateConfig.crawlerInterval : 120;
    }

    public boolean inTopPackageIntervalList(String packageName) {
        if (getConfigs() != null) {
            // A missing or empty list makes every package count as not listed.
            List<String> list = ((Config) getConfigs()).updateConfig.topPackageIntervalList;
            if (list != null && list.size() > 0) {
                return list.contains(packageName);
            }
        }
        return false;
    }

    public static OtherConfig get(boolean sync) {
        OtherConfig otherConfig;
        if (sync) {
            otherConfig = CloudConfig.get().getOtherConfigSync();
        } else {
            otherConfig = CloudConfig.get().getOtherConfig();
        }
        // Callers never get null. An empty OtherConfig makes every getter return its built-in
        // default.
        return otherConfig == null ? new OtherConfig() : otherConfig;
    }

    /**
     * Returns true when no Config or no badge section is loaded. Otherwise the flag comes from the
     * launcher or third-party switch, chosen by fromLauncher.
     */
    public boolean canClearByIcon(boolean fromLauncher) {
        Config config = getConfigs();
        if (config != null) {
            SubScriptConfig subScriptConfig = config.c_subScript;
            if (subScriptConfig != null) {
                if (fromLauncher) {
                    return subScriptConfig.clearByIconFromLauncher;
                }
                return subScriptConfig.clearByIconFromThirdPart;
            }
        }
        return true;
    }

    /**
     * Same rule as canClearByIcon, for the mine-page switches.
     */
    public boolean canClearByMinePage(boolean fromLauncher) {
        Config config = getConfigs();
        if (config != null) {
            SubScriptConfig subScriptConfig = config.c_subScript;
            if (subScriptConfig != null) {
                if (fromLauncher) {
                    return subScriptConfig.clearByMinePageFromLauncher;
                }
                return subScriptConfig.clearByMinePageFromThirdPart;
            }
        }
        return true;
    }

    /**
     * Same rule as canClearByIcon, for the update-page switches.
     */
    public boolean canClearByUpdatePage(boolean fromLauncher) {
        Config config = getConfigs();
        if (config != null) {
            SubScriptConfig subScriptConfig = config.c_subScript;
            if (subScriptConfig != null) {
                if (fromLauncher) {
                    return subScriptConfig.clearByUpdatePageFromLauncher;
                }
                return subScriptConfig.clearByUpdatePageFromThirdPart;
            }
        }
        return true;
    }

    /**
     * Without a Config, each call returns a new empty list.
     */
    public List<FestivalConfigBean> getFestivalConfigList() {
        if (getConfigs() != null) {
            return getConfigs().festivalConfigList;
        }
        return new ArrayList<>();
    }
}
