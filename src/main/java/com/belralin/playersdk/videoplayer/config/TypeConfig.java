/*
 * Holds the media type, which StorageUtils uses as the cache subfolder name, and an app name fixed
 * at "videoplayer" because no setter exists.
 */
package com.belralin.playersdk.videoplayer.config;

public class TypeConfig {

    private String type;

    /**
     * Prefix of the player's HTTP cache directory and user agent (OkHttpHelper).
     */
    private String appName = "videoplayer";

    /**
     * Sets only the type; appName keeps its field default.
     */
    public static TypeConfig createDefault() {
        TypeConfig typeConfig = new TypeConfig();
        typeConfig.setType("video");
        return typeConfig;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getAppName() {
        return appName;
    }
}
