/*
 * Keeps in-memory DNS answers and checks local DNS answers against a configured domain list before
 * they are used. validateIps takes a resolver record and narrows its IPs against the latest config
 * list or a backup copy. It then applies built-in address rules and an illegal-IP string, and logs
 * the outcome through the shared query record. lookup serves a fresh domain-cache entry or a
 * truncated copy of the config list's entry, while putCache and getCache store and read per-type
 * host maps. The shared instance comes from InstanceHolder.
 */
package app.cache;

import app.dns.DnsConfigManager;
import app.dns.net.HostUtils;
import app.dns.report.QueryLogger;

import app.dns.cache.DnsCache;
import app.dns.cache.DnsQueryRecord;
import app.dns.cache.DnsUtils;
import app.dns.cache.HostRecord;
import app.dns.cache.IpEntry;
import app.dns.net.DnsSource;

import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.httpdns.Constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 域名查询结果的内存缓存，并对查询到的 IP 做合法性校验
 */
public class DnsCacheManager {

    /**
     * Two-level map whose outer key is a source type string and whose inner key is a host;
     * putCache fills it, and getCache reads only the DnsSource.CACHE bucket.
     */
    public final ConcurrentHashMap<String, ConcurrentHashMap<String, HostRecord>> cacheByType = new ConcurrentHashMap<>();

    /**
     * Checked first by lookup, which returns an entry from here only while its isValid() holds and
     * otherwise falls through to the config list.
     */
    public final ConcurrentHashMap<String, HostRecord> domainCache = new ConcurrentHashMap<>();

    /**
     * Holder idiom: INSTANCE is created when this nested class is first touched, and JVM class
     * initialisation makes that creation happen once.
     */
    public static final class InstanceHolder {
        public static final DnsCacheManager INSTANCE = new DnsCacheManager();
    }

    /**
     * Returns the input itself for a null or empty list; otherwise returns a new list that keeps
     * the surviving entries in their original order and leaves the input unchanged.
     */
    public final List<IpEntry> filterExcluded(List<IpEntry> addresses, String excludedIps) {
        if (addresses == null || addresses.size() <= 0) {
            return addresses;
        }
        List<IpEntry> resultList = new ArrayList<IpEntry>();
        for (int i = 0; i < addresses.size(); i++) {
            IpEntry ipEntry = addresses.get(i);
            // An entry is dropped when its ip text occurs anywhere inside excludedIps. excludedIps
            // must be non-null whenever addresses is non-empty.
            if (!excludedIps.contains(ipEntry.ip)) {
                resultList.add(ipEntry);
                DnsUtils.logDebug(ipEntry.ip+"合法");
            }
        }
        return resultList;
    }

    /**
     * Returns null both when no CACHE bucket exists yet and when the host is absent from it.
     */
    public HostRecord getCache(String host) {
        ConcurrentHashMap<String, HostRecord> recordMap = cacheByType.get(DnsSource.CACHE);
        return recordMap != null ? recordMap.get(host) : null;
    }

    /**
     * 获取ip的交集
     */
    public final List<IpEntry> intersect(List<IpEntry> normalIps, List<IpEntry> httpdnsIps) {
        // Returns null rather than an empty list when either side is null or empty, and
        // validateIps checks for both. Matching is by ip string, and the kept objects come from
        // normalIps in its order. The break makes each normal entry count once, so normal [A, B,
        // A] with httpdns [A] gives [A, A].
        if (normalIps == null || normalIps.size() <= 0 || httpdnsIps == null || httpdnsIps.size() <= 0) {
            return null;
        }

        List<IpEntry> intersectedList = new ArrayList<IpEntry>();
        for (int i = 0; i < normalIps.size(); i++) {
            IpEntry normalIpEntry = normalIps.get(i);
            for (int j = 0; j < httpdnsIps.size(); j++) {
                IpEntry httpdnsIpEntry = httpdnsIps.get(j);
                if (normalIpEntry.ip.equals(httpdnsIpEntry.ip)) {
                    intersectedList.add(normalIpEntry);
                    DnsUtils.logDebug(normalIpEntry.ip+"合法");
                    break;
                }
            }

        }
        return intersectedList;
    }


    /**
     * Sources are tried in order: a valid domainCache entry is returned as is. Otherwise the
     * config list's entry is used only if it is present, non-empty and valid; every other case
     * returns null.
     */
    public HostRecord lookup(final String domain) {
        HostRecord hostRecord = domainCache.get(domain);
        if (hostRecord != null && hostRecord.isValid()) {
            DnsUtils.logDebug("读取缓存MiDns" + " " + domain);
            return hostRecord;
        }

        HostRecord resultRecord = DnsConfigManager.Holder.INSTANCE.config.hostCache.get(domain);
        DnsUtils.logDebug("获取为" + domain + "的最新的配置服务缓存域名");
        // The do-while(false) is a breakable block that clears resultRecord when the entry is
        // missing, empty or no longer valid, which makes the check below return null.
        do {
            if (resultRecord == null || resultRecord.isEmpty()) {
                resultRecord = null;
                break;
            }
            if (resultRecord.isValid()) {
                DnsUtils.logDebug("使用" + domain + "缓存中最新的配置清单中的IP");
            } else {
                resultRecord = null;
            }
        } while (false);

        if (resultRecord == null || !resultRecord.isValid() || resultRecord.isEmpty()) {
            return null;
        }

        // Each family is capped at Constant.MAX_CONFIG_IP_SIZE entries by taking the head with
        // subList, which in java.util is a view backed by the config entry's list.
        List<IpEntry> limitedV4 = resultRecord.ipv4Addresses != null &&
                resultRecord.ipv4Addresses.size() > Constant.MAX_CONFIG_IP_SIZE ? resultRecord.ipv4Addresses.subList(0, Constant.MAX_CONFIG_IP_SIZE) : resultRecord.ipv4Addresses;
        List<IpEntry> limitedV6 = resultRecord.ipv6Addresses != null &&
                resultRecord.ipv6Addresses.size() > Constant.MAX_CONFIG_IP_SIZE ? resultRecord.ipv6Addresses.subList(0, Constant.MAX_CONFIG_IP_SIZE) : resultRecord.ipv6Addresses;
        return new HostRecord(resultRecord.host, resultRecord.ttl, resultRecord.source, limitedV4, limitedV6);
    }

    /**
     * Returns the checked record or null, and on every path fills queryRecord (source, ipList,
     * errorCode, result) and hands it to QueryLogger. Error codes set here are: 3 for null, empty
     * or host-less input; 1 when no resolver IP is in the latest list; 9 for a recent backup list
     * with no overlap; 10 for a stale backup list with no overlap. Code 7 means nothing is left
     * after filtering and no earlier code was set, and 4 means IPs remain but the record is not
     * valid.
     */
    public HostRecord validateIps(HostRecord validateHostRecord, DnsQueryRecord queryRecord) {
        queryRecord.source = DnsSource.LOCAL_DNS;
        DnsUtils.logDebug("IP合法性校验：");
        if (validateHostRecord == null) {
            DnsUtils.logDebug("IP 为 空");
            queryRecord.errorCode = 3;
            QueryLogger.getInstance().log(queryRecord);
            return null;
        }
        if (validateHostRecord.isEmpty()) {
            queryRecord.errorCode = 3;
            QueryLogger.getInstance().log(queryRecord);
            DnsUtils.logDebug("Dns 为 空");
            return null;
        }
        String host = validateHostRecord.host;
        if (TextUtils.isEmpty(host)) {
            DnsUtils.logDebug("域名 为 空");
            queryRecord.errorCode = 3;
            QueryLogger.getInstance().log(queryRecord);
            return null;
        }

        String ips;
        if (!validateHostRecord.isEmpty()) {
            String[] ipv4Array = validateHostRecord.getIpv4Ips();
            String[] ipv6Array = validateHostRecord.getIpv6Ips();
            StringBuilder builder = new StringBuilder();
            if (ipv4Array != null && ipv4Array.length > 0) {
                builder.append(Arrays.toString(ipv4Array));
                builder.append(",");
            }
            if (ipv6Array != null && ipv6Array.length > 0) {
                builder.append(Arrays.toString(ipv6Array));
            }
            ips = builder.toString();
        } else {
            ips = "";
        }
        queryRecord.ipList = ips;

        DnsCache config = DnsConfigManager.Holder.INSTANCE.config;
        HostRecord latestRecord = config.hostCache.get(host);
        DnsUtils.logDebug("LocalDns 查询到的IP集合:");
        DnsUtils.logIpLists(host, validateHostRecord.ipv4Addresses, validateHostRecord.ipv6Addresses);

        // When the host is in the latest config list, only resolver IPs that the list also has are
        // kept. If both families end up empty, the list's own IPs are used instead, each family
        // capped at MAX_CONFIG_IP_SIZE, while errorCode 1 still records that the resolver answer
        // was rejected.
        if (latestRecord != null) {
            DnsUtils.logDebug(host + "域名【存在于】最新的域名清单配置列表中");
            validateHostRecord.setIpv4(intersect(validateHostRecord.ipv4Addresses, latestRecord.ipv4Addresses));
            validateHostRecord.setIpv6(intersect(validateHostRecord.ipv6Addresses, latestRecord.ipv6Addresses));
            if (validateHostRecord.isEmpty()) {
                DnsUtils.logDebug("通过配置清单列表删选过滤 运营商Dns的IP都不合法");
                queryRecord.errorCode = 1;
                if (!latestRecord.isEmpty()) {
                    DnsUtils.logDebug(host + "使用配置清单中的IP");
                    queryRecord.result = "success";
                    List<IpEntry> latestV4 = latestRecord.ipv4Addresses;
                    validateHostRecord.setIpv4(latestV4 != null && latestV4.size() > Constant.MAX_CONFIG_IP_SIZE ? latestV4.subList(0, Constant.MAX_CONFIG_IP_SIZE) : latestV4);
                    List<IpEntry> latestV6 = latestRecord.ipv6Addresses;
                    validateHostRecord.setIpv6(latestV6 != null && latestV6.size() > Constant.MAX_CONFIG_IP_SIZE ? latestV6.subList(0, Constant.MAX_CONFIG_IP_SIZE) : latestV6);
                }
            }
        } else {
            // Otherwise the backup copy of the list decides, but only while the resolver record
            // itself is valid. An invalid record, or a host in neither list, goes on unfiltered to
            // the checks below.
            HostRecord dbRecord = config.backupHostCache.get(host);
            if (dbRecord != null) {
                DnsUtils.logDebug(host + "域名【存在于】最近一次缓存的域名清单配置列表中");
                List<IpEntry> intersectedV4 = intersect(validateHostRecord.ipv4Addresses, dbRecord.ipv4Addresses);
                List<IpEntry> intersectedV6 = intersect(validateHostRecord.ipv6Addresses, dbRecord.ipv6Addresses);
                boolean v4Empty = intersectedV4 == null || intersectedV4.size() == 0;
                boolean v6Empty = intersectedV6 == null || intersectedV6.size() == 0;
                // True when at least one family shares an IP with the backup list.
                boolean hasIntersection = !(v6Empty && v4Empty);
                if (validateHostRecord.isValid()) {
                    // 配置清单在一天内更新过
                    boolean recentlyUpdated = DnsCache.lastSyncTime != 0L
                            && SystemClock.elapsedRealtime() - DnsCache.lastSyncTime < Constant.DAY_TIME_MILLIS;
                    // The list counts as recent when updated under 24 h (86400000 ms) ago on the
                    // elapsedRealtime clock. A lastSyncTime of 0 means never updated and counts
                    // as stale.
                    if (recentlyUpdated) {
                        if (!hasIntersection) {
                            queryRecord.errorCode = 9;
                            queryRecord.result = "fail";
                            QueryLogger.getInstance().log(queryRecord);
                            return null;
                        }
                        DnsUtils.logDebug(host + "使用配置清单DB缓存和运营商的交集IP");
                        validateHostRecord.setIpv4(intersectedV4);
                        validateHostRecord.setIpv6(intersectedV6);
                    } else {
                        // A stale list with overlap returns the intersection at once, skipping the
                        // built-in and illegal-IP checks below. With no overlap, the resolver IPs
                        // are kept unchanged and errorCode 10 is set; the final step keeps it
                        // because it fills in 7 only when no code is set.
                        if (hasIntersection) {
                            queryRecord.result = "success";
                            QueryLogger.getInstance().log(queryRecord);
                            validateHostRecord.setIpv4(intersectedV4);
                            validateHostRecord.setIpv6(intersectedV6);
                            DnsUtils.logDebug(host + "命中缓存配置校验，配置清单和运营商IP存在公共交集，返回公共的交集IP");
                            return validateHostRecord;
                        }
                        queryRecord.errorCode = 10;
                        DnsUtils.logDebug(host + "命中缓存配置校验，缓存失效 且 没有公共交集");
                    }
                }
            } else {
                DnsUtils.logDebug("域名【不在】最近的一次缓存域名清单配置列表中");
            }
        }

        // The built-in check keeps only routable IPv4 and only global IPv6 addresses. type is
        // recomputed after each family changes so that it matches the lists now held.
        if (DnsCache.switches.sdkIpCheckEnabled) {
            DnsUtils.logDebug("------->>开启SDK内置非法IP校验-<<------");
            List<IpEntry> ipv4List = validateHostRecord.ipv4Addresses;
            if (ipv4List != null && ipv4List.size() > 0) {
                List<IpEntry> legalV4 = new ArrayList<IpEntry>();
                for (IpEntry ipEntry : ipv4List) {
                    if (HostUtils.isRoutableIpv4Address(ipEntry.ip)) {
                        legalV4.add(ipEntry);
                        DnsUtils.logDebug(ipEntry.ip + "合法");
                    }
                }
                validateHostRecord.ipv4Addresses = legalV4;
                validateHostRecord.type = validateHostRecord.computeType(legalV4, validateHostRecord.ipv6Addresses);
            }
            List<IpEntry> ipv6List = validateHostRecord.ipv6Addresses;
            if (ipv6List != null && ipv6List.size() > 0) {
                List<IpEntry> legalV6 = new ArrayList<IpEntry>();
                for (int j = 0; j < ipv6List.size(); j++) {
                    IpEntry ipEntry = ipv6List.get(j);
                    if (HostUtils.isGlobalIpv6Address(ipEntry.ip)) {
                        legalV6.add(ipEntry);
                        DnsUtils.logDebug(ipEntry.ip + "合法");
                    }
                }
                validateHostRecord.ipv6Addresses = legalV6;
                validateHostRecord.type = validateHostRecord.computeType(validateHostRecord.ipv4Addresses, legalV6);
            }
        }

        String illegalIps = config.illegalIps;
        // The illegal-IP filter runs only outside debug mode and only when the config carries a
        // non-empty illegalIps string.
        if (!config.config.isDebug() && !TextUtils.isEmpty(illegalIps)) {
            DnsUtils.logDebug("开启配置清单IP非法校验");
            validateHostRecord.setIpv4(filterExcluded(validateHostRecord.ipv4Addresses, illegalIps));
            validateHostRecord.setIpv6(filterExcluded(validateHostRecord.ipv6Addresses, illegalIps));
        }

        // An empty record keeps any earlier error code and otherwise gets 7; a non-empty valid
        // record is marked success; any other record gets 4. The return is null unless the record
        // is both non-empty and valid.
        if (validateHostRecord.isEmpty()) {
            if (queryRecord.errorCode == 0) {
                queryRecord.errorCode = 7;
            }
        } else if (validateHostRecord.isValid()) {
            queryRecord.result = "success";
        } else {
            queryRecord.errorCode = 4;
        }
        QueryLogger.getInstance().log(queryRecord);
        return validateHostRecord.isEmpty() || !validateHostRecord.isValid() ? null : validateHostRecord;
    }

    /**
     * 将DNS缓存到内存
     */
    public void putCache(String host, String type, HostRecord hostRecord) {
        // A null record is ignored, which also avoids ConcurrentHashMap's rejection of null
        // values.
        if (hostRecord == null) {
            return;
        }

        // Gets or creates the bucket for type, then stores host. Putting the bucket back is
        // harmless when it already existed and is needed when it is new.
        ConcurrentHashMap<String, HostRecord> recordMap = cacheByType.get(type);
        recordMap = recordMap != null ? recordMap : new ConcurrentHashMap<String, HostRecord>();
        recordMap.put(host, hostRecord);
        cacheByType.put(type, recordMap);
    }
}
