// Stand-in for the Aliyun HTTPDNS SDK (com.alibaba.sdk.android.httpdns.probe): a host whose addresses are
// ranked by connecting to a port.
package com.alibaba.sdk.android.httpdns.probe;

public class IPProbeItem {
    public final String host;
    public final int port;

    public IPProbeItem(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
