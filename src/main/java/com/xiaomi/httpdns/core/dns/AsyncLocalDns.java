/*
 * Resolves the domain with the system resolver on the calling thread and turns the addresses into
 * a HostRecord. It then passes the record through the cache manager's validateIps, caches whatever
 * survives, and returns its addresses. Unlike LocalDns, it has no preload-map handling, no timeout
 * and no cache fallback.
 */
package com.xiaomi.httpdns.core.dns;

import app.dns.cache.DnsQueryRecord;
import app.dns.cache.DnsUtils;
import app.dns.cache.HostRecord;
import app.dns.net.DnsSource;

import app.cache.DnsCacheManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

/**
 * 本地的DNS解析器，解析结果写入缓存
 */
public class AsyncLocalDns extends LocalDns {

    @Override
    public String[] query(String domain, int networkType) {
        long startTime = System.currentTimeMillis();
        DnsQueryRecord dnsQueryRecord = new DnsQueryRecord();
        dnsQueryRecord.host = domain;
        dnsQueryRecord.provider = "AsyncLocalDns";
        try {
            List<InetAddress> inetAddressList;
            inetAddressList = Dns.SYSTEM.lookup(domain);

            HostRecord record = DnsUtils.fromInetAddresses(domain, inetAddressList);
            // httpCode stays unset for a null or empty record, but the record still goes to
            // validateIps.
            if (record != null && !record.isEmpty()) {
                dnsQueryRecord.httpCode = 200;
            }
            dnsQueryRecord.costMs = System.currentTimeMillis() - startTime;
            // validateIps may replace the record or return null; only a non-null result is cached
            // and returned.
            record = DnsCacheManager.InstanceHolder.INSTANCE.validateIps(record, dnsQueryRecord);
            if (record != null) {
                DnsUtils.logDebug("异步加载的域名" + domain + "进行CacheDns缓存");
                DnsCacheManager.InstanceHolder.INSTANCE.putCache(domain, DnsSource.CACHE, record);
                return record.getIps();
            }

        } catch (UnknownHostException e) {
            // An unknown host logs no query record and ends in a null return.
            e.printStackTrace();
        }

        return null;
    }
}
