/*
 * Loads DNS settings from a multi-process MMKV store into DnsCache's static switches and values,
 * and into the DnsConfigManager config. It rebuilds the backup host cache and default host map
 * from a stored JSON array, then optionally preloads hosts through XiaoMiDns. init must run first:
 * it initialises MMKV, opens the store and only then schedules loadConfig. loadConfig, saveAsync
 * and writeToStore all use kv and run on the same executor, so loads and writes are queued there
 * rather than on the caller's thread.
 */
package app.dns.config;

import app.dns.net.DnsSource;
import app.dns.network.NetworkMonitor;

import android.content.Context;
import android.text.TextUtils;

import app.dns.DnsConfigManager;
import app.dns.cache.DnsCache;
import app.dns.cache.DnsUtils;
import app.dns.cache.HostRecord;
import app.dns.cache.IpEntry;

import com.tencent.mmkv.MMKV;
import com.xiaomi.httpdns.Constant;
import com.xiaomi.httpdns.core.dns.XiaoMiDns;

import app.dns.thread.ThreadPools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载配置数据的帮助类。
 */
public class DnsConfigLoader {
    /**
     * Shared by loadConfig and writeToStore; every store access in this class is submitted here.
     */
    public final ExecutorService executor = ThreadPools.createDbExecutor();

    /**
     * Null until init assigns it; it is assigned before loadConfig is submitted, so the queued
     * load always sees an open store.
     */
    public MMKV kv;

    public static final class Holder {
        public static final DnsConfigLoader INSTANCE = new DnsConfigLoader();
    }

    /**
     * The store ID is "internal_" plus appId, so each appId gets its own MMKV instance.
     * MULTI_PROCESS_MODE lets other processes of the app read and write the same data.
     */
    public void init(Context ctx, String appId) {
        String mmkvRoot = MMKV.initialize(ctx.getApplicationContext());
        DnsUtils.logDebug("MMKV init root: " + mmkvRoot);
        kv = MMKV.mmkvWithID("internal_" + appId, MMKV.MULTI_PROCESS_MODE);
        // init returns before loading finishes; the DnsCache fields keep their prior values until
        // the task runs.
        executor.execute(this::loadConfig);
    }

    /**
     * Load configs from MMKV.
     */
    public void loadConfig() {
        DnsCache cache = DnsConfigManager.Holder.INSTANCE.config;
        // Each decode returns its default when the key was never written. HTTP, cache and local
        // DNS default to on; the other providers and the IP check default to off.
        DnsCache.switches.httpDnsEnabled = kv.decodeBool("httpDns", true);
        DnsCache.switches.cacheDnsEnabled = kv.decodeBool("cacheDns", true);
        DnsCache.switches.localDnsEnabled = kv.decodeBool("localDns", true);
        DnsCache.switches.miDnsEnabled = kv.decodeBool("miDns", false);
        DnsCache.switches.aliDnsEnabled = kv.decodeBool("aLiDns", false);
        DnsCache.switches.tencentDnsEnabled = kv.decodeBool("tencentDns", false);
        DnsCache.switches.googleDnsEnabled = kv.decodeBool("googleDns", false);
        DnsCache.switches.sdkIpCheckEnabled = kv.decodeBool("SDK_IP_LEGAL_CHECK", false);
        DnsCache.defaultTtl = kv.decodeInt("DEFAULT_TTL", Constant.DEFAULT_TTL);
        DnsCache.timeout = kv.decodeInt("LOCAL_DNS_TIME_OUT", Constant.DEFAULT_LOCAL_DNS_TIMEOUT);
        // The value stored under CDN_STRATEGY is read into queryCount, defaulting to 0.
        DnsCache.queryCount = kv.decodeInt("CDN_STRATEGY", 0);
        // In debug builds the fallback is empty. The isEmpty check below then leaves dnsServer
        // unchanged unless a value was stored.
        String backupIp = Constant.DEBUG ? "" : "203.0.113.10";
        String dnsServer = kv.decodeString("backUpIp", backupIp);
        if (!TextUtils.isEmpty(dnsServer)) {
            DnsCache.dnsServer = dnsServer;
        }
        // Math.random is in [0, 1), and the int cast truncates, giving an index from 0 to length −
        // 1; with length 4 and 0.8, the index is 3. The stored backUpMiIp still wins over this
        // random default.
        int randomIndex = (int) (Math.random() * BackupIpPool.httpDnsServerIps.length);
        String randomIp = Constant.DEBUG ? "" : BackupIpPool.httpDnsServerIps[randomIndex];
        String miDnsServer = kv.decodeString("backUpMiIp", randomIp);
        if (!TextUtils.isEmpty(miDnsServer)) {
            DnsCache.miDnsServer = miDnsServer;
        }
        cache.illegalIps = kv.decodeString("ILLEGAL_IPS", "");
        // Stays 0 when nothing has been saved under CONFIG_DB_SAVE_TIME.
        DnsCache.lastSyncTime = kv.decodeLong("CONFIG_DB_SAVE_TIME", 0L);
        String cachedString = kv.decodeString("CONFIG_CACHE_IP", "");
        // A JSONException from a malformed string, or from getInt or getJSONArray on a missing
        // key, abandons the rest of the array. Hosts already added to backupHosts stay, and
        // defaultHosts is left as it was, since its replacement comes after the loop.
        try {
            if (!TextUtils.isEmpty(cachedString)) {
                JSONArray cachedHostsArray = new JSONArray(cachedString);
                final int hostCount = cachedHostsArray.length();
                // An empty array leaves both backupHosts and defaultHosts untouched.
                if (hostCount > 0) {
                    ConcurrentHashMap<String, HostRecord> backupHosts = DnsConfigManager.Holder.INSTANCE.config.backupHostCache;
                    // Cleared before refilling, so backupHosts holds only the hosts from this
                    // stored list.
                    backupHosts.clear();
                    ConcurrentHashMap<String, Integer> newDefaultHosts = new ConcurrentHashMap<>();
                    for (int j = 0; j < hostCount; ++j) {
                        JSONObject hostInfo = cachedHostsArray.optJSONObject(j);
                        // optString yields an empty string when "domain" is absent, and such
                        // entries are skipped entirely.
                        String host = hostInfo.optString("domain");
                        if (TextUtils.isEmpty(host)) {
                            continue;
                        }
                        int type;
                        if (hostInfo.has("type")) {
                            type = hostInfo.getInt("type");
                        } else {
                            // Entries without a "type" key are treated as type 1.
                            type = 1;
                        }
                        // Every named host enters newDefaultHosts, type 2 included, before the
                        // type 2 check skips its IPs.
                        newDefaultHosts.put(host, type);
                        // type 为 2 的域名不读取缓存IP
                        if (type == 2) {
                            continue;
                        }
                        List<IpEntry> ipv4s = new ArrayList<>();
                        List<IpEntry> ipv6s = new ArrayList<>();
                        // getJSONArray throws when ipv4List or ipv6List is absent, but only for
                        // hosts not of type 2.
                        JSONArray ipv4List = hostInfo.getJSONArray("ipv4List");
                        if (ipv4List.length() > 0) {
                            for (int k = 0; k < ipv4List.length(); ++k) {
                                String ip = ipv4List.optString(k);
                                if (!TextUtils.isEmpty(ip)) {
                                    // Every cached IP gets the same fixed value of 240 as its
                                    // IpEntry value.
                                    ipv4s.add(new IpEntry(ip, 240L));
                                }
                            }
                        }
                        JSONArray ipv6List = hostInfo.getJSONArray("ipv6List");
                        if (ipv6List.length() > 0) {
                            for (int k = 0; k < ipv6List.length(); ++k) {
                                String ip = ipv6List.optString(k);
                                if (!TextUtils.isEmpty(ip)) {
                                    ipv6s.add(new IpEntry(ip, 240L));
                                }
                            }
                        }
                        // A host goes into backupHosts only if at least one non-empty IP survived;
                        // for example, ipv4List ["", "x"] with an empty ipv6List yields a record
                        // holding just "x".
                        if (ipv4s.size() != 0 || ipv6s.size() != 0) {
                            backupHosts.put(host, new HostRecord(host, 240L, DnsSource.CACHE, ipv4s, ipv6s));
                        }
                    }
                    // Replace the default hosts when they changed.
                    if (!newDefaultHosts.equals(cache.defaultHosts)) {
                        cache.defaultHosts.clear();
                        cache.defaultHosts.putAll(newDefaultHosts);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 将加载完成的配置信息打印到log
        if (Constant.DEBUG) {
            // Debug-only dump of every loaded value, including the raw cached JSON string.
            StringBuilder builder = new StringBuilder();
            builder.append("加载缓存数据：").append("\n");
            builder.append("HTTP_DNS  = ").append(DnsCache.switches.httpDnsEnabled).append("\n");
            builder.append("CACHE_DNS  = ").append(DnsCache.switches.cacheDnsEnabled).append("\n");
            builder.append("LOCAL_DNS  = ").append(DnsCache.switches.localDnsEnabled).append("\n");
            builder.append("ALI_DNS  = ").append(DnsCache.switches.aliDnsEnabled).append("\n");
            builder.append("MI_DNS  = ").append(DnsCache.switches.miDnsEnabled).append("\n");
            builder.append("TENCENT_DNS  = ").append(DnsCache.switches.tencentDnsEnabled).append("\n");
            builder.append("GOOGLE_DNS  = ").append(DnsCache.switches.googleDnsEnabled).append("\n");
            builder.append("SDK_IP_LEGAL_CHECK  = ").append(DnsCache.switches.sdkIpCheckEnabled).append("\n");
            builder.append("CONFIG_BACKUP_IP  = ").append(DnsCache.dnsServer).append("\n");
            builder.append("Mi_BACKUP_IP  = ").append(DnsCache.miDnsServer).append("\n");
            builder.append("DEFAULT_LOCAL_DNS_TTL  = ").append(DnsCache.defaultTtl).append("\n");
            builder.append("DEFAULT_LOCAL_DNS_TIMEOUT  = ").append(DnsCache.timeout).append("\n");
            builder.append("CDN_STRATEGY  = ").append(DnsCache.queryCount).append("\n");
            builder.append("非法IPs  = ").append(cache.illegalIps).append("\n");
            builder.append("缓存Ips 最大有效时间  = ").append(DnsCache.lastSyncTime).append("\n");
            builder.append("缓存Ips  = ").append(cachedString);
            DnsUtils.logDebug(builder.toString());
        }

        // 批量查询MiDns的IP信息
        boolean isEnablePreload = cache.config.isEnablePreload();
        DnsUtils.logDebug("isEnablePreload = " + isEnablePreload);
        // Preloading needs USE_NET, the config's preload flag and the miDns switch all to be on.
        if (Constant.USE_NET && isEnablePreload) {
            XiaoMiDns miDns = new XiaoMiDns();
            if (DnsCache.switches.miDnsEnabled) {
                ConcurrentHashMap<String, Integer> hosts = cache.getHostsToPreload();
                if (!hosts.isEmpty()) {
                    List<String> hostList = new ArrayList<>();
                    for (Map.Entry<String, Integer> it : hosts.entrySet()) {
                        String domain = it.getKey();
                        // Only the keys of the map from getHostsToPreload are sent, with null keys
                        // left out.
                        if (domain != null) {
                            hostList.add(domain);
                        }
                    }
                    // The preload result is not checked here.
                    miDns.preload(hostList, NetworkMonitor.Holder.INSTANCE.getNetworkType());
                }
            }

        }
    }

    /**
     * 异步通用配置保存。
     *
     * @param <T>  配置值类型
     * @param data 要保存的配置数据
     */
    public <T> void saveAsync(HashMap<String, T> data) {
        // Null or empty input submits no task.
        if (data == null || data.isEmpty()) {
            return;
        }
        // Returns before anything is written; the write is queued behind any earlier load or save
        // on the executor.
        executor.execute(() -> writeToStore(data));
    }

    /**
     * 实现将配置写入存储，区分类型处理。
     *
     * @param data 要保存的配置数据
     * @param <T>  配置值类型
     */
    private <T> void writeToStore(HashMap<String, T> data) {
        // Only Boolean, String, Integer and Long values are encoded; a value of any other type,
        // such as a Float, is skipped without error.
        for (Map.Entry<String, T> entry : data.entrySet()) {
            T value = entry.getValue();
            if (value instanceof Boolean) {
                kv.encode(entry.getKey(), (Boolean) value);
            } else if (value instanceof String) {
                kv.encode(entry.getKey(), (String) value);
            } else if (value instanceof Integer) {
                kv.encode(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                kv.encode(entry.getKey(), (Long) value);
            }
        }
    }
}
