// Stand-in for the A/B test SDK (com.xiaomi.abtest): which app, device, user and layer experiments are fetched for.
package com.xiaomi.abtest;

public class ABTestConfig {
    public final String appName;
    public final String deviceId;
    public final String userId;
    public final String layerName;
    public final int loadConfigInterval;

    private ABTestConfig(Builder builder) {
        appName = builder.mAppName;
        deviceId = builder.mDeviceId;
        userId = builder.mUserId;
        layerName = builder.mLayerName;
        loadConfigInterval = builder.mLoadConfigInterval;
    }

    public static class Builder {
        private String mAppName;
        private String mDeviceId;
        private String mUserId;
        private String mLayerName;
        private int mLoadConfigInterval;

        public Builder setAppName(String appName) {
            mAppName = appName;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            mDeviceId = deviceId;
            return this;
        }

        public Builder setUserId(String userId) {
            mUserId = userId;
            return this;
        }

        public Builder setLayerName(String layerName) {
            mLayerName = layerName;
            return this;
        }

        /** Seconds between fetches of the experiment configuration. */
        public Builder setLoadConfigInterval(int seconds) {
            mLoadConfigInterval = seconds;
            return this;
        }

        public ABTestConfig build() {
            return new ABTestConfig(this);
        }
    }
}
