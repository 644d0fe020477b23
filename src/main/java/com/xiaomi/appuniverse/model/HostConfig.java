/*
 * Supplies the image host and thumbnail base addresses from the cloud config, cached in a shared
 * ExpireableObject. When the cloud config has no entry, an empty HostConfig takes its place. Each
 * Config getter returns a built-in default address whenever its configured value is empty.
 */
package com.xiaomi.appuniverse.model;

import com.google.gson.annotations.SerializedName;
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfig;
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfigItem;
import com.xiaomi.appuniverse.util.ExpireableObject;
import com.xiaomi.appuniverse.util.TextUtils;

public class HostConfig extends CloudConfigItem<HostConfig.Config> {
    /**
     * volatile makes the reference visible across threads; newObject substitutes an empty
     * HostConfig when the cloud config has none.
     */
    private static volatile ExpireableObject<HostConfig> instance = new ExpireableObject<HostConfig>(3600000L) {

        @Override
        public HostConfig newObject() {
            HostConfig imageHostConfig = CloudConfig.get().getImageHostConfig();
            return imageHostConfig == null ? new HostConfig() : imageHostConfig;
        }
    };

    public static String getImageHost() {
        return getInstance().getConfigs().getImageHost();
    }

    public static String getImageThumbnail() {
        return getInstance().getConfigs().getImageThumbnail();
    }

    private static HostConfig getInstance() {
        return instance.get();
    }

    static class Config {
        @SerializedName("imageHost")
        private String imageHost;
        @SerializedName("imageThumbnail")
        private String imageThumbnail;

        Config() {
        }

        /**
         * Falls back to the fixed default when imageHost is null or empty by TextUtils.isEmpty; a
         * configured value is returned unchanged.
         */
        public String getImageHost() {
            return !TextUtils.isEmpty(imageHost) ? imageHost : "http://files.appstore.example/mfc/download/";
        }

        public String getImageThumbnail() {
            return !TextUtils.isEmpty(imageThumbnail) ? imageThumbnail : "http://files.appstore.example/mfc/thumbnail/";
        }
    }
}
