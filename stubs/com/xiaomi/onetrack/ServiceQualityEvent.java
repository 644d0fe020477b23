// Stand-in for the OneTrack analytics SDK (com.xiaomi.onetrack): one network call's timings, built to be tracked
// (and, here, dropped).
package com.xiaomi.onetrack;

import java.util.Map;

/**
 * Each Builder setter here ignores its argument and returns the same builder, and build() makes an
 * event with no fields, so every timing or result a caller sets is lost.
 */
public class ServiceQualityEvent {
    public enum ResultType { SUCCESS, FAILED }

    private ServiceQualityEvent() {
    }

    public static class Builder {
        public Builder setScheme(String scheme) { return this; }
        public Builder setHost(String host) { return this; }
        public Builder setPort(int port) { return this; }
        public Builder setPath(String path) { return this; }
        public Builder setIps(String[] ips) { return this; }
        public Builder setResponseCode(int code) { return this; }
        public Builder setResultType(ResultType type) { return this; }
        public Builder setDnsLookupTime(long millis) { return this; }
        public Builder setTcpConnectTime(long millis) { return this; }
        public Builder setExceptionTag(String tag) { return this; }
        public Builder setHandshakeTime(long millis) { return this; }
        public Builder setRequestDataSendTime(long millis) { return this; }
        public Builder setReceiveFirstByteTime(long millis) { return this; }
        public Builder setReceiveAllByteTime(long millis) { return this; }
        public Builder setDuration(long millis) { return this; }
        public Builder setNetSdkVersion(String version) { return this; }
        public Builder setRequestTimestamp(long timestamp) { return this; }
        public Builder setRequestNetType(OneTrack.NetType netType) { return this; }
        public Builder setExtraParams(Map<String, Object> params) { return this; }

        public ServiceQualityEvent build() {
            return new ServiceQualityEvent();
        }
    }
}
