package com.xiaomi.appuniverse.model;

import com.google.gson.annotations.SerializedName;
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfig;
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfigItem;
import com.xiaomi.appuniverse.util.ExpireableObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cloud-supplied list of entries that map a caller package name to a type string. get serves it
 * from a one-hour cache, which falls back to an empty instance when the cloud config has none.
 * getConfigMap flattens the list into a lookup map.
 */
public final class MiniCardTypeConfig extends CloudConfigItem<List<MiniCardTypeConfig.Config>> {
    /**
     * 3600000 ms is one hour, after which newObject asks CloudConfig again.
     */
    private static ExpireableObject<MiniCardTypeConfig> sInstance = new ExpireableObject<MiniCardTypeConfig>(3600000L) {
        @Override
        public MiniCardTypeConfig newObject() {
            MiniCardTypeConfig config = CloudConfig.get().getMiniCardTypeConfig();
            return config == null ? new MiniCardTypeConfig() : config;
        }
    };

    public class Config {
        @SerializedName("callerPackageName")
        public String callerPkgName;
        @SerializedName("type")
        public String type;

        public Config() {
        }
    }

    public static MiniCardTypeConfig get() {
        return sInstance.get();
    }

    /**
     * Builds a new map on each call. If two entries share a caller package, the later entry's type
     * wins.
     */
    public Map<String, String> getConfigMap() {
        List<Config> list = (List) getConfigs();
        Map<String, String> map = new HashMap<>();
        for (Config config : list) {
            map.put(config.callerPkgName, config.type);
        }
        return map;
    }
}
