/*
 * Answers queries from the shared DnsCacheManager cache alone and never touches the network;
 * networkType is ignored. It reads the domain's record, picks addresses by the record's type, and
 * copies their ip strings into an array. A null return means a miss.
 */
package com.xiaomi.httpdns.core.dns;

import app.dns.cache.DnsCache;
import app.dns.cache.IpEntry;
import app.dns.cache.HostRecord;

import com.xiaomi.httpdns.api.DnsProvider;
import com.xiaomi.httpdns.api.Inner;

import app.cache.DnsCacheManager;

import java.util.ArrayList;
import java.util.List;

public class CacheDns implements DnsProvider, Inner {
    @Override
    public boolean isEnable() {
        return DnsCache.switches.cacheDnsEnabled;
    }

    @Override
    public String[] query(String domain, int networkType) {
        HostRecord dnsEntry = DnsCacheManager.InstanceHolder.INSTANCE.getCache(domain);
        List<IpEntry> ipEntries = null;
        // A missing record or one that fails isValid counts as a miss.
        if (dnsEntry != null && dnsEntry.isValid()) {
            // Type 1 gives IPv4 only, type 2 IPv6 only, type 3 both with IPv4 first; any other
            // type leaves ipEntries null. For example, type 3 with two IPv4 entries and one IPv6
            // entry yields three ips.
            int type = dnsEntry.type;

            if (type == 1) { // 返回v4
                ipEntries = dnsEntry.ipv4Addresses;
            } else if (type == 2) { // 返回v6
                ipEntries = dnsEntry.ipv6Addresses;
            } else if (type == 3) { // 都返回
                ipEntries = new ArrayList<>();
                if (dnsEntry.ipv4Addresses != null && dnsEntry.ipv4Addresses.size() > 0) {
                    ipEntries.addAll(dnsEntry.ipv4Addresses);
                }
                if (dnsEntry.ipv6Addresses != null && dnsEntry.ipv6Addresses.size() > 0) {
                    ipEntries.addAll(dnsEntry.ipv6Addresses);
                }
            }
        }
        // An empty or null address list is treated the same as a miss.
        if (ipEntries != null && ipEntries.size() > 0) {
            String[] ipArray = new String[ipEntries.size()];
            int ipNum = ipEntries.size();
            for (int i = 0; i < ipNum; i++) {
                IpEntry entry = ipEntries.get(i);
                ipArray[i] = entry.ip;
            }
            return ipArray;
        }
        // 未命中缓存
        return null;
    }

    @Override
    public boolean enableDnsCache() {
        return true;
    }

    @Override
    public int ttl() {
        return 0;
    }
}
