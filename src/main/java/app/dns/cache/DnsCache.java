/*
 * Holds the in-memory DNS state for one client, along with static values and switches shared by
 * every instance. The state covers host records, a host-to-IP map used to detect changes, CNAME
 * entries, preload hosts and settings. updateCache is the write path: it compares an incoming IP
 * map with resolvedHosts, then either replaces hostCache and resolvedHosts together or renews the
 * records already held, and records the outcome in changed. getHostsToPreload picks the hosts to
 * resolve ahead of time from defaultHosts or, failing that, from config. The maps are concurrent,
 * so threads can read and write single entries without outside locking.
 */
package app.dns.cache;

import android.os.SystemClock;

import com.xiaomi.httpdns.Constant;
import com.xiaomi.httpdns.data.CName;
import com.xiaomi.httpdns.data.Config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DnsCache {
    public static String miDnsServer = "";
    public static String dnsServer = "";
    public String appId;
    public String versionName;
    public String token;

    public String sid;
    public String origin;
    public long probeInterval = 3600L;
    /**
     * Seconds given to every kept record when updateCache finds the data unchanged.
     * HostRecord.isValid reads ttl as seconds, so 600 keeps a record valid for ten minutes after
     * that refresh.
     */
    public int refreshTtl = 600;
    /**
     * Maps a host name to its current record; updateCache replaces it wholesale only when
     * resolvedHosts changes.
     */
    public final ConcurrentHashMap<String, HostRecord> hostCache = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, HostRecord> backupHostCache = new ConcurrentHashMap<>();
    public String illegalIps = "";
    /**
     * Maps a host name to its list of IP strings, as last accepted by updateCache. This map, not
     * hostCache, decides whether new data counts as a change.
     */
    public final ConcurrentHashMap<String, List<String>> resolvedHosts = new ConcurrentHashMap<>();
    public Config config = new Config.Builder().build();
    public int port = 443;
    public long lastRefreshTime = 0L;
    /**
     * Starts true so the initial state counts as changed; afterwards it reflects whether the
     * latest updateCache replaced the data.
     */
    public boolean changed = true;
    public boolean probeEnabled = true;
    public final ConcurrentHashMap<String, CName> cnameCache = new ConcurrentHashMap<>();
    public static int defaultTtl = Constant.DEFAULT_TTL;
    public static String[] defaultDnsServers = {"8.8.8.8", "8.8.4.4"};
    public static int timeout = Constant.DEFAULT_LOCAL_DNS_TIMEOUT;
    public static int queryCount = 0;


    /**
     * Maps a preload host to an integer value; when it is non-empty it takes priority over config
     * in getHostsToPreload.
     */
    public final ConcurrentHashMap<String, Integer> defaultHosts = new ConcurrentHashMap<>();
    /**
     * A single instance for the whole process, because it is static final; callers change its
     * fields in place.
     */
    public static final CacheLock switches = new CacheLock();
    public static long lastSyncTime = 0;


    /**
     * Only the IP maps are compared. If newIps equals resolvedHosts, newHosts is ignored even when
     * its records differ, and the existing record objects are kept. Map equality compares list
     * contents in order, so the same IPs in a different order count as a change.
     */
    public void updateCache(ConcurrentHashMap<String, HostRecord> newHosts, ConcurrentHashMap<String, List<String>> newIps) {
        boolean unchanged = resolvedHosts.equals(newIps);
        if (!unchanged) {
            // Clearing before putAll drops hosts that are absent from the new data, so both maps
            // end up holding exactly the new keys.
            hostCache.clear();
            hostCache.putAll(newHosts);
            resolvedHosts.clear();
            resolvedHosts.putAll(newIps);
            logHostsDebug(hostCache);
        } else {
            // data unchanged: reset ttl and creation time of every cached record
            for (Map.Entry<String, HostRecord> entry : hostCache.entrySet()) {
                HostRecord record = entry.getValue();
                if (record == null) {
                    continue;
                }
                // Renewing both ttl and createdAt makes isValid true again for refreshTtl seconds
                // from now. For example, an expired record with ttl 240 becomes valid for another
                // 600 s.
                record.ttl = refreshTtl;
                record.createdAt = SystemClock.elapsedRealtime();
            }
            DnsUtils.logDebug("配置域名和Ip集数据和上次缓存数据一样，缓存域名配置信息无需修改");
        }

        changed = !unchanged;
    }

    /**
     * Builds one multi-line dump of every host with its IPv4 and IPv6 lists, only when LOG_DEBUG
     * is on, so the loop is skipped in normal runs.
     */
    private static void logHostsDebug(ConcurrentHashMap<String, HostRecord> hostRecordCache) {
        if (Constant.LOG_DEBUG) {
            DnsUtils.logDebug("配置域名数据结果有变更,数据如下：");
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, HostRecord> hostRecord : hostRecordCache.entrySet()) {
                sb.append(hostRecord.getKey()).append(" : \n");
                HostRecord record = hostRecord.getValue();
                List<IpEntry> ipv4List = record.ipv4Addresses;
                List<IpEntry> ipv6List = record.ipv6Addresses;
                sb.append("ipv4 : \n[");
                if (null == ipv4List || ipv4List.size() <= 0) {
                    sb.append("]");
                } else {
                    for (int j = 0; j < ipv4List.size(); j++) {
                        // The last element closes the bracket instead of adding a comma, which
                        // gives "[a, b]".
                        if (j != ipv4List.size() - 1) {
                            sb.append(ipv4List.get(j).ip).append(", ");
                        } else {
                            sb.append(ipv4List.get(j).ip).append("]\n");
                        }
                    }
                }
                sb.append("ipv6 : \n[");
                if (null == ipv6List || ipv6List.size() <= 0) {
                    sb.append("]\n");
                } else {
                    for (int j = 0; j < ipv6List.size(); j++) {
                        if (j != ipv6List.size() - 1) {
                            sb.append(ipv6List.get(j).ip).append(", ");
                        } else {
                            sb.append(ipv6List.get(j).ip).append("]\n");
                        }
                    }
                }

            }
            DnsUtils.logDebug(sb.toString());
        }
    }


    /**
     * The first and last branches return the live defaultHosts map, so a caller that modifies the
     * result changes the cache. The config branch builds a fresh map that is not stored back.
     * Config hosts {"a","b","a"} give {a=1, b=1}, because duplicates collapse to one key.
     */
    public ConcurrentHashMap<String, Integer> getHostsToPreload() {
        // 优先使用已缓存的预加载域名
        if (defaultHosts.size() > 0) {
            logPreloadDebug(defaultHosts);
            return defaultHosts;
        }
        // 其次是使用客户端配置
        String[] configurationHosts = config.getDefaultHosts();
        if (configurationHosts != null && configurationHosts.length > 0) {
            ConcurrentHashMap<String, Integer> defaultHostList = new ConcurrentHashMap<>();
            for (String domain : configurationHosts) {
                defaultHostList.put(domain, 1);
            }
            logPreloadDebug(defaultHostList);
            return defaultHostList;
        }
        // Reached when defaultHosts is empty and config gives null or no hosts; it returns the
        // empty map rather than null.
        return defaultHosts;
    }

    /**
     * Prints every preload host and its value as one bracketed line when Constant.DEBUG is set.
     * The text appears only if LOG_DEBUG is also on, because logDebug checks that flag too.
     */
    public final void logPreloadDebug(ConcurrentHashMap<String, Integer> preloadHostsList) {
        if (!Constant.DEBUG) {
            return;
        }
        StringBuilder sb = new StringBuilder("获取配置清单中的所有核心域名：\n [");
        for (Map.Entry<String, Integer> hostEntry : preloadHostsList.entrySet()) {
            sb.append(hostEntry.getKey())
                    .append(" : ")
                    .append(hostEntry.getValue())
                    .append(", ");
        }
        sb.append("]");
        DnsUtils.logDebug(sb.toString());
    }

    /**
     * On/off switches of the resolvers and of the built-in IP check, shared by every instance.
     * DnsConfigLoader loads them from the store and DnsConfigManager takes them from the config
     * server; the defaults match the loader's: HTTP DNS, cache and local DNS on, the rest off.
     */
    public static class CacheLock {
        public boolean httpDnsEnabled = true;
        public boolean cacheDnsEnabled = true;
        public boolean localDnsEnabled = true;
        public boolean miDnsEnabled = false;
        public boolean aliDnsEnabled = false;
        public boolean tencentDnsEnabled = false;
        public boolean googleDnsEnabled = false;
        public boolean sdkIpCheckEnabled = false;
    }
}
