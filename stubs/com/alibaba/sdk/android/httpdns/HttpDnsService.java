// Stand-in for the Aliyun HTTPDNS SDK (com.alibaba.sdk.android.httpdns): the account's HTTPDNS service can't be
// reached from here, so hosts are resolved through the system resolver instead.
package com.alibaba.sdk.android.httpdns;

import com.alibaba.sdk.android.httpdns.probe.IPProbeItem;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class HttpDnsService {
    private volatile boolean mLogEnabled;
    private volatile ILogger mLogger;

    HttpDnsService() {
    }

    public void setLogEnabled(boolean enabled) {
        mLogEnabled = enabled;
    }

    public void setLogger(ILogger logger) {
        mLogger = logger;
    }

    public void setHTTPSRequestEnabled(boolean enabled) {
    }

    public void setExpiredIPEnabled(boolean enabled) {
    }

    public void setCachedIPEnabled(boolean enabled, boolean autoCleanCacheAfterNetworkChange) {
    }

    public void setIPProbeList(List<IPProbeItem> probeList) {
    }

    /** The host's addresses of the asked families; empty arrays when it does not resolve. */
    public HTTPDNSResult getIpsByHostAsync(String host, RequestIpType type) {
        List<String> ips = new ArrayList<>();
        List<String> ipv6s = new ArrayList<>();
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof Inet4Address && type != RequestIpType.v6) {
                    ips.add(address.getHostAddress());
                } else if (address instanceof Inet6Address && type != RequestIpType.v4) {
                    ipv6s.add(address.getHostAddress());
                }
            }
        } catch (UnknownHostException e) {
            log("resolve " + host + " failed: " + e.getMessage());
        }
        return new HTTPDNSResult(host, ips.toArray(new String[0]), ipv6s.toArray(new String[0]));
    }

    private void log(String message) {
        ILogger logger = mLogger;
        if (mLogEnabled && logger != null) {
            logger.log(message);
        }
    }
}
