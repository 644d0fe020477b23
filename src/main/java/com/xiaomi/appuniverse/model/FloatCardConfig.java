/*
 * Exposes the floating card settings from the cloud config through a shared ExpireableObject, so
 * repeat calls reuse one instance until it expires. When the cloud config has no float card entry,
 * an empty FloatCardConfig is used instead. Each getter then returns a fallback: null for the
 * display times, zero for the three numbers and true for showFloatCard.
 */
package com.xiaomi.appuniverse.model;

import com.google.gson.annotations.SerializedName;
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfig;
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfigItem;
import com.xiaomi.appuniverse.util.ExpireableObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FloatCardConfig extends CloudConfigItem<FloatCardConfig.Config> {
    private static ExpireableObject<FloatCardConfig> sInstance = new ExpireableObject<FloatCardConfig>(3600000L) {

        // Factory the cache calls to build a fresh value; a null from CloudConfig is replaced by
        // an empty instance.
        @Override
        public FloatCardConfig newObject() {
            FloatCardConfig floatCardConfig = CloudConfig.get().getFloatCardConfig();
            return floatCardConfig == null ? new FloatCardConfig() : floatCardConfig;
        }
    };

    /**
     * Shape of the JSON block; Gson maps each field through its SerializedName key.
     */
    public class Config {
        @SerializedName("displayTime")
        public List<Map<String, String>> displayTime;
        @SerializedName("floatCardDisplayTime")
        public int floatCardDisplayTime;
        @SerializedName("floatCardDisplayTimeWhenFinish")
        public int floatCardDisplayTimeWhenFinish;
        @SerializedName("floatCardJumpDst")
        public int floatCardJumpDst;
        @SerializedName("showFloatCard")
        public boolean showFloatCard;

        /**
         * Starts displayTime as an empty list, so a Config built by this constructor never holds a
         * null list.
         */
        public Config() {
            this.displayTime = new ArrayList<>();
        }
    }

    /**
     * Reads the config through the hourly cache, so it never returns null.
     */
    public static FloatCardConfig get() {
        return sInstance.get();
    }

    /**
     * Each getter reads getConfigs() twice and falls back when it is null; only this getter can
     * then return null.
     */
    public List<Map<String, String>> getDisplayTime() {
        if(getConfigs() != null)
            return getConfigs().displayTime;
        else
            return null;
    }

    public int getFloatCardDisplayTime() {
        if(getConfigs() != null)
            return getConfigs().floatCardDisplayTime;
        else
            return 0;
    }

    public int getFloatCardDisplayTimeWhenFinish() {
        if(getConfigs() != null)
            return getConfigs().floatCardDisplayTimeWhenFinish;
        else
            return 0;
    }

    public int getFloatCardJumpDst() {
        if(getConfigs() != null)
            return getConfigs().floatCardJumpDst;
        else
            return 0;
    }

    /**
     * Returns true when no config is loaded, unlike the numeric getters, which fall back to zero.
     */
    public boolean getShowFloatCard() {
        if(getConfigs() != null)
            return getConfigs().showFloatCard;
        else
            return true;
    }
}
