// Stand-in for the OneTrack analytics SDK (com.xiaomi.onetrack): how a OneTrack instance is set up.
package com.xiaomi.onetrack;

public class Configuration {
    public final String appId;
    public final String channel;
    public final OneTrack.Mode mode;

    private Configuration(Builder builder) {
        appId = builder.mAppId;
        channel = builder.mChannel;
        mode = builder.mMode;
    }

    public static class Builder {
        private String mAppId;
        private String mChannel;
        private OneTrack.Mode mMode = OneTrack.Mode.APP;

        public Builder setAppId(String appId) {
            mAppId = appId;
            return this;
        }

        public Builder setChannel(String channel) {
            mChannel = channel;
            return this;
        }

        public Builder setMode(OneTrack.Mode mode) {
            mMode = mode;
            return this;
        }

        public Builder setUseCustomPrivacyPolicy(boolean useCustomPrivacyPolicy) {
            return this;
        }

        public Builder setExceptionCatcherEnable(boolean enable) {
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
