/*
 * Stand-in for the OneTrack analytics SDK (com.xiaomi.onetrack): the settings a OneTrack instance
 * is created with, only the builder calls the DNS layer makes.
 */
package com.xiaomi.onetrack;

/**
 * Holds the values set on its Builder, read once when build() runs; fields never set stay null or
 * false, and later setter calls on that Builder leave an already built Configuration unchanged.
 */
public class Configuration {
    public final String appId;
    public final String channel;
    public final OneTrack.Mode mode;
    public final boolean useCustomPrivacyPolicy;
    public final boolean exceptionCatcherEnable;

    private Configuration(Builder builder) {
        appId = builder.appId;
        channel = builder.channel;
        mode = builder.mode;
        useCustomPrivacyPolicy = builder.useCustomPrivacyPolicy;
        exceptionCatcherEnable = builder.exceptionCatcherEnable;
    }

    public static class Builder {
        private String appId;
        private String channel;
        private OneTrack.Mode mode;
        private boolean useCustomPrivacyPolicy;
        private boolean exceptionCatcherEnable;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setMode(OneTrack.Mode mode) {
            this.mode = mode;
            return this;
        }

        public Builder setUseCustomPrivacyPolicy(boolean useCustomPrivacyPolicy) {
            this.useCustomPrivacyPolicy = useCustomPrivacyPolicy;
            return this;
        }

        public Builder setExceptionCatcherEnable(boolean exceptionCatcherEnable) {
            this.exceptionCatcherEnable = exceptionCatcherEnable;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
