/*
 * Resolves the domain through the system resolver and stores the validated result in the shared
 * cache. Domains in the preload hosts map get special handling. Status 2 combined with a
 * DnsCache.queryCount of 1 returns null at once. Under strategy 1, the lookup runs on its own
 * thread with a wait capped at DnsCache.timeout milliseconds; on timeout or failure, any cached
 * addresses are returned and the domain is queued with DnsQueryScheduler. An UnknownHostException
 * from the plain lookup also falls back to the cache, and that case is logged as a success.
 */
package com.xiaomi.httpdns.core.dns;

import app.dns.cache.DnsCache;
import app.dns.cache.DnsQueryRecord;
import app.dns.cache.DnsUtils;
import app.dns.cache.HostRecord;
import app.dns.net.DnsSource;

import com.xiaomi.httpdns.api.DnsProvider;
import com.xiaomi.httpdns.api.Inner;

import app.cache.DnsCacheManager;
import app.dns.DnsConfigManager;
import app.dns.DnsQueryScheduler;
import app.dns.report.QueryLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

/**
 * 本地的DNS解析器
 */
public class LocalDns implements DnsProvider, Inner {

    @Override
    public boolean isEnable() {
        return DnsCache.switches.localDnsEnabled;
    }

    @Override
    public String[] query(String domain, int networkType) {
        long startTime = System.currentTimeMillis();
        DnsQueryRecord dnsQueryRecord = new DnsQueryRecord();
        dnsQueryRecord.host = domain;
        dnsQueryRecord.provider = "LocalDns";
        try {
            List<InetAddress> inetAddressList = null;
            // 域名在状态表中时，在单独线程中带超时进行本地解析
            boolean asyncSupport = false;
            // asyncSupport is true only when the domain is a key of the preload map; the size
            // check merely skips the lookup for an empty map.
            ConcurrentHashMap<String, Integer> hostStatus = DnsConfigManager.Holder.INSTANCE.config.getHostsToPreload();
            if (hostStatus.size() > 0) {
                if (hostStatus.containsKey(domain)) {
                    asyncSupport = true;
                }
            }

            /*
             * 域名状态为 2 时的降级处理
             */
            Integer status = hostStatus.get(domain);
            // Status 2 short-circuits only when queryCount equals 1; with any other count, the
            // domain is resolved normally.
            if (status != null && status == 2) {
                //根据策略来， 如果降级，则返回空
                if (DnsCache.queryCount == 1) {
                    return null;
                }
            }

            if (DnsConfigManager.Holder.INSTANCE.config.config.getStrategy() == 1 && asyncSupport) {
                // A new thread is started for each such query, so the get below can cap the wait;
                // the timeout limits only the wait, not the lookup itself.
                FutureTask<List<InetAddress>> inetTask = new FutureTask<>(() -> Dns.SYSTEM.lookup(domain));
                new Thread(inetTask).start();
                try {
                    // TimeoutException and any failure of the lookup itself both land in the
                    // catch, and no query record is logged on that path.
                    inetAddressList = inetTask.get(DnsCache.timeout, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                    DnsUtils.logDebug("LocalDns超时了  " + e.getMessage());
                    // 解析失败，从缓存中去取一次
                    HostRecord cacheRecord = (DnsCacheManager.InstanceHolder.INSTANCE.lookup(domain));
                    // On a cached hit, the old addresses are returned right away and the domain is
                    // handed to the scheduler's queue.
                    if (cacheRecord != null && !cacheRecord.isEmpty()) {
                        //将域名加入异步队列
                        DnsUtils.logDebug("缓存命中 优先从缓存中加载 " + domain);
                        DnsQueryScheduler.SingletonHolder.INSTANCE
                                .enqueueDomain(domain);
                        return cacheRecord.getIps();
                    }
                    return null;
                }
            }

            // Reached with a null list when strategy isn't 1 or the domain isn't preloaded; this
            // lookup blocks with no timeout.
            if (inetAddressList == null) {
                inetAddressList = Dns.SYSTEM.lookup(domain);
            }


            HostRecord record = DnsUtils.fromInetAddresses(domain, inetAddressList);
            if (record != null && !record.isEmpty()) {
                dnsQueryRecord.httpCode = 200;
            }
            dnsQueryRecord.costMs = System.currentTimeMillis() - startTime;

            // If validateIps returns null, nothing is cached and the method falls through to
            // return null.
            record = DnsCacheManager.InstanceHolder.INSTANCE
                    .validateIps(record, dnsQueryRecord);

            if (record != null) {
                DnsCacheManager.InstanceHolder.INSTANCE.putCache(domain, DnsSource.CACHE, record);
                return record.getIps();
            }

        } catch (UnknownHostException e) {
            e.printStackTrace();
            //本地解析错误
            dnsQueryRecord.errorCode = 2;
            // errorCode 2 and source FAILED are set before the cache check, so they stay on the
            // logged record even when a cache hit is reported as success.
            dnsQueryRecord.source = DnsSource.FAILED;
            HostRecord cachedRecord = (DnsCacheManager.InstanceHolder.INSTANCE.lookup(domain));
            dnsQueryRecord.costMs = System.currentTimeMillis() - startTime;

            if (cachedRecord != null && !cachedRecord.isEmpty()) {
                String[] ips = cachedRecord.getIps();
                //由于本地解析失败，但是缓存命中，算成功
                dnsQueryRecord.result = "success";
                dnsQueryRecord.message = e.getMessage() + "  命中cache:" + Arrays.toString(ips);
                QueryLogger.getInstance().log(dnsQueryRecord);
                return ips;
            } else {
                // 如果缓存也是空的，那么就是失败
                dnsQueryRecord.message = e.getMessage();
                QueryLogger.getInstance().log(dnsQueryRecord);
                DnsUtils.logDebug("LocalDns 解析异常：" + e.getMessage());
            }
        }

        // Reached when validateIps rejects the record, or when an unknown host has no cached
        // addresses.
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
