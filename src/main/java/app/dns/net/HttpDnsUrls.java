package app.dns.net;

import android.text.TextUtils;

import app.dns.cache.DnsCache;
import app.dns.config.BackupIpPool;

/**
 * URLs of the DNS servers, by type: 1 the config list, 2 AliDns, 3 MiDns, 4 GoogleDns, 5 TencentDns.
 * The JSON resolvers (2, 4, 5) end with the name parameter, so callers append the host and its
 * record type; MiDns callers append the query string.
 */
public class HttpDnsUrls {
    /**
     * System property with host:port of one HTTP-DNS server that stands in for every server below,
     * e.g. 127.0.0.1:8053; the requests then go to it over plain HTTP.
     */
    public static final String SERVER_PROPERTY = "httpdns.server";

    public static String getUrl(char type) {
        String server = System.getProperty(SERVER_PROPERTY);
        boolean local = !TextUtils.isEmpty(server);
        switch (type) {
            case 1:
                return "http://" + (local ? server : DnsCache.dnsServer) + "/config";
            case 2:
                return "http://" + (local ? server : BackupIpPool.publicDnsServerIps[0]) + "/resolve?name=";
            case 3:
                return "http://" + (local ? server : DnsCache.miDnsServer) + "/dns";
            case 4:
                return (local ? "http://" + server : "https://" + DnsCache.defaultDnsServers[0]) + "/resolve?name=";
            default:
                return (local ? "http://" + server : "https://doh.pub") + "/resolve?name=";
        }
    }
}
