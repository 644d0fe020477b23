// Stand-in for the Aliyun HTTPDNS SDK (com.alibaba.sdk.android.httpdns): the addresses found for one host.
package com.alibaba.sdk.android.httpdns;

public class HTTPDNSResult {
    private final String host;
    private final String[] ips;
    private final String[] ipv6s;

    public HTTPDNSResult(String host, String[] ips, String[] ipv6s) {
        this.host = host;
        this.ips = ips;
        this.ipv6s = ipv6s;
    }

    public String getHost() {
        return host;
    }

    public String[] getIps() {
        return ips;
    }

    public String[] getIpv6s() {
        return ipv6s;
    }
}
