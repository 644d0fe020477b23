/*
 * Resolves host names for the app. It tries an ordered list of DNS providers first and falls back
 * to the system resolver, logging each lookup as a query record. A single instance holds the app
 * context, the provider list and the callbacks. init wires up network monitoring, the shared
 * config, event tracking, foreground tracking and the default providers, and it only runs once.
 * Call order matters: dnsProvider and config should come before init, because init reads them to
 * build the provider list and the debug mode. Lookups return null from the provider path until
 * init has finished and netAccess(true) has set USE_NET.
 */
package com.xiaomi.httpdns;

import app.dns.cache.DnsQueryRecord;
import app.dns.cache.DnsCache;
import app.dns.cache.HostRecord;
import app.dns.cache.IpEntry;

import app.dns.network.NetworkMonitor;

import app.cache.DnsCacheManager;
import app.dns.DnsConfigManager;
import app.dns.DnsQueryScheduler;
import app.dns.ForegroundTracker;
import app.dns.config.DnsConfigLoader;

import app.dns.cache.DnsUtils;
import app.dns.net.HostUtils;
import app.dns.report.QueryLogger;
import app.dns.report.TrackerHolder;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.xiaomi.httpdns.api.DnsProvider;
import com.xiaomi.httpdns.api.ICollector;
import com.xiaomi.httpdns.api.ILog;
import com.xiaomi.httpdns.api.Inner;
import com.xiaomi.httpdns.core.dns.AliDns;
import com.xiaomi.httpdns.core.dns.CacheDns;
import com.xiaomi.httpdns.core.dns.LocalDns;
import com.xiaomi.httpdns.core.dns.TencentDns;
import com.xiaomi.httpdns.core.dns.XiaoMiDns;
import com.xiaomi.httpdns.data.CName;
import com.xiaomi.httpdns.data.Config;
import com.xiaomi.onetrack.Configuration;
import com.xiaomi.onetrack.OneTrack;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

//域名解析

public class HttpDnsManager {

    /**
     * Shared scheduler whose providers list fixes the query order: internalHttpDns asks the
     * providers front to back.
     */
    public final DnsQueryScheduler scheduler = DnsQueryScheduler.getInstance();
    /**
     * Set only on the last line of init, so a lookup made while init is still running skips the
     * provider path.
     */
    public boolean isInit = false;
    public Context sContext;
    /**
     * Set by dnsProvider, and read by init to choose between the custom and the default provider
     * lists.
     */
    public boolean isCustomDns = false;
    public ICollector collector;
    public ILog logListener;


    /**
     * The JVM creates the instance on the first getInstance call, and class initialization makes
     * that creation happen once even across threads.
     */
    public static final class Holder {
        public static final HttpDnsManager instance = new HttpDnsManager();
    }

    public static HttpDnsManager getInstance() {
        return HttpDnsManager.Holder.instance;
    }

    //初始化，只初始化一次
    public void init(Application application, String appId) {
        // Once init has finished, any further call does nothing, even if it passes a different
        // appId.
        if (isInit) return;
        sContext = application.getApplicationContext();
        // 监听网络变化
        NetworkMonitor networkMonitor = NetworkMonitor.Holder.INSTANCE;
        networkMonitor.context = sContext.getApplicationContext();
        // The connectivity receiver is registered only when canMonitor allows it for this context.
        if (NetworkMonitor.canMonitor(networkMonitor.context)) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            networkMonitor.context.registerReceiver(networkMonitor.new NetworkReceiver(), filter);
        }
        DnsConfigManager configManager = DnsConfigManager.Holder.INSTANCE;
        String packageName = sContext.getPackageName();
        String versionName;
        try {
            PackageManager packageManager = application.getPackageManager();
            String appPackageName = application.getPackageName();
            PackageInfo packageInfo;
            // From API 33 on, the PackageInfoFlags overload is used; older releases use the
            // int-flags overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = packageManager.getPackageInfo(appPackageName, PackageManager.PackageInfoFlags.of(0L));
            } else {
                packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
            }
            if (packageInfo != null) {
                versionName = packageInfo.versionName;
            } else {
                versionName = "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "";
        }
        // Stores appId, package name and version in the shared config, which the tracking
        // properties below read back.
        DnsCache settings = configManager.config;
        settings.appId = appId;
        settings.sid = packageName;
        settings.versionName = versionName;
        DnsUtils.logDebug(application.getPackageName());
        // 初始化埋点
        QueryLogger queryLogger = QueryLogger.getInstance();
        TrackerHolder oneTrackHolder = new TrackerHolder();
        queryLogger.tracker = oneTrackHolder;
        // The tracker takes Constant.ONE_TRACK_APP_ID and APP_CHANNEL at this point, so later
        // changes to those fields have no effect on it.
        oneTrackHolder.oneTrack = OneTrack.createInstance(sContext,
                new Configuration.Builder().setAppId(Constant.ONE_TRACK_APP_ID).setChannel(Constant.APP_CHANNEL)
                        .setMode(OneTrack.Mode.SDK).setUseCustomPrivacyPolicy(true).setExceptionCatcherEnable(true).build());
        // Reads the Config object that is current now, which is why config(...) should be called
        // before init.
        OneTrack.setDebugMode(DnsConfigManager.Holder.INSTANCE.config.config.isDebug());
        oneTrackHolder.oneTrack.setCustomPrivacyPolicyAccepted(true);
        // Any failure while setting the common properties is caught, so init still goes on to
        // register providers.
        try {
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("mi_dns_ac", "httpMiDns");
            properties.put("mi_dns_track_id", Constant.TRACK_ID);
            properties.put("mi_dns_id", DnsConfigManager.Holder.INSTANCE.config.appId);
            properties.put("mi_dns_sdk_version", "internal-1.0.120-snapshot");
            properties.put("mi_dns_business_version", DnsConfigManager.Holder.INSTANCE.config.versionName);
            oneTrackHolder.oneTrack.setCommonProperty(properties);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        QueryLogger.enabled = true;
        DnsConfigLoader.Holder.INSTANCE.init(sContext, appId);
        // 注册前台监听
        Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new ForegroundTracker();
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        // dnsProvider(A, B) followed by init gives [CacheDns, A, B]; without custom providers the
        // list is CacheDns, LocalDns, XiaoMiDns, AliDns, TencentDns.
        if (isCustomDns) {
            scheduler.providers.add(0, new CacheDns());
        } else {
            scheduler.providers.add(new CacheDns());
            scheduler.providers.add(new LocalDns());
            scheduler.providers.add(new XiaoMiDns());
            scheduler.providers.add(new AliDns());
            scheduler.providers.add(new TencentDns());
        }
        // 联网拉取config 配置信息
        if (Constant.USE_NET) {
            DnsConfigManager.Holder.INSTANCE.refresh(false);
        }
        isInit = true;
    }

    //设置是否允许联网
    public HttpDnsManager netAccess(boolean net) {
        // USE_NET is static and global. Before init only the flag is stored, and init does the
        // refresh itself.
        Constant.USE_NET = net;
        if (isInit) {
            //更新网络配置
            DnsConfigManager.Holder.INSTANCE.refresh(false);
        }
        return this;
    }

    // 手动更新服务
    public void updateConfig() {
        // Passes true, where init and netAccess pass false.
        DnsConfigManager.Holder.INSTANCE.refresh(true);
    }

    //更新国家信息
    public void updateCountry(String country) {
        // A null or empty country is ignored. Otherwise both caches are cleared so results cached
        // under the old country are not returned.
        if (!TextUtils.isEmpty(country)) {
            DnsConfigManager.Holder.INSTANCE.config.config.setCountry(country);
            // 国家变化后清空缓存
            DnsCacheManager cacheManager = DnsCacheManager.InstanceHolder.INSTANCE;
            cacheManager.cacheByType.clear();
            cacheManager.domainCache.clear();
        }
    }

    // 添加指定厂商的解析策略
    public HttpDnsManager dnsProvider(DnsProvider... dns) {
        // A null or empty array leaves isCustomDns unchanged. Providers are appended, so any added
        // after init sit behind the defaults.
        if (dns != null && dns.length != 0) {
            isCustomDns = true;
            for (int i = 0, size = dns.length; i < size; i++) {
                scheduler.providers.add(dns[i]);
            }
        }
        return this;
    }

    // 设置数据收集器
    public HttpDnsManager addCollect(ICollector collect) {
        // Holds only one collector; a later call replaces the earlier one.
        collector = collect;
        return this;
    }

    // 日志输出的自定义调用
    public HttpDnsManager addLoggerListener(ILog log) {
        logListener = log;
        return this;
    }

    // 初始化config 自定义配置
    public HttpDnsManager config(Config config) {
        // Replaces the whole Config object, and enablePreload and updateCountry then change the
        // new one.
        DnsConfigManager.Holder.INSTANCE.config.config = config;
        return this;
    }

    // 设置是否开启预加载
    public void enablePreload(boolean preload) {
        DnsConfigManager.Holder.INSTANCE.config.config.setEnablePreload(preload);
    }

    // -------------- 获取解析结果 ------------------------------
    public String[] getHttpDns(String host) throws UnknownHostException {
        // One record is logged per call, for either the provider path or the system fallback,
        // never for both.
        DnsQueryRecord record = new DnsQueryRecord();
        record.host = host;
        record.provider = "HttpDns_Ip";
        long startTime = System.currentTimeMillis();

        // Null means the provider path is switched off, not initialised, offline, or got no
        // answer.
        String[] ips = internalHttpDns(host);
        if (ips != null && ips.length > 0) {
            record.costMs = System.currentTimeMillis() - startTime;
            record.result = "success";
            record.subSource = "SubHttpDns";
            record.ipList = HostUtils.joinStrings(ips);
            QueryLogger.getInstance().log(record);
            return ips;
        }
        String message = "";
        String[] localIps = null;
        try {
            // Falls back to OkHttp's system resolver, which throws UnknownHostException when the
            // host does not resolve.
            List<InetAddress> addresses = Dns.SYSTEM.lookup(host);
            int size = addresses.size();
            localIps = new String[size];
            for (int i = 0; i < size; i++) {
                localIps[i] = addresses.get(i).getHostAddress();
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            message = e.getMessage();
        } finally {
            record.costMs = System.currentTimeMillis() - startTime;
            record.result = localIps != null && localIps.length > 0 ? "success" : "fail";
            record.subSource = "SubLocalDns";
            record.message = message;
            record.ipList = HostUtils.joinStrings(localIps);
            QueryLogger.getInstance().log(record);
        }
        // The exception is thrown only after the record is logged.
        if (localIps == null) {
            throw new UnknownHostException("no host : " + message);
        }
        return localIps;
    }


    public List<InetAddress> getHttpDnsInetAddress(String host) throws UnknownHostException {
        DnsQueryRecord record = new DnsQueryRecord();
        record.host = host;
        record.provider = "HttpDns_Address";
        long startTime = System.currentTimeMillis();

        String[] ips = internalHttpDns(host);
        // Each IP string is turned into an InetAddress that carries the queried host name. Strings
        // that fail to parse are skipped and only the last error message is kept. The result field
        // is set from the ips array, not from the number of addresses parsed.
        if (ips != null && ips.length > 0) {
            List<InetAddress> addressList = new ArrayList<>();
            String msg = "";
            for (String ip : ips) {
                try {
                    addressList.add(InetAddress.getByAddress(host, InetAddress.getByName(ip).getAddress()));
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    msg = e.getMessage();
                }
            }
            record.costMs = System.currentTimeMillis() - startTime;
            record.result = "success";
            record.subSource = "SubHttpDns";
            record.ipList = HostUtils.joinStrings(ips);
            record.message = msg;
            QueryLogger.getInstance().log(record);
            return addressList;
        }
        // 兼容原生地址
        String message = "";
        List<InetAddress> addressList = null;
        try {
            addressList = Dns.SYSTEM.lookup(host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            message = e.getMessage();
        }
        record.costMs = System.currentTimeMillis() - startTime;
        record.result = addressList != null && addressList.size() > 0 ? "success" : "fail";
        record.subSource = "SubLocalDns";
        record.ipList = HostUtils.joinAddresses(addressList);
        record.message = message;
        QueryLogger.getInstance().log(record);
        // A null list means the system lookup threw; that case is logged first and then rethrown
        // with the captured message.
        if (addressList != null) return addressList;
        throw new UnknownHostException("no host : " + message);
    }

    // 依次使用可用的解析服务查询，返回第一个非空结果
    private String[] internalHttpDns(String host) {
        if (!Constant.USE_NET) return null;
        if (!DnsCache.switches.httpDnsEnabled) return null;
        if (!isInit) return null;
        if (NetworkMonitor.Holder.INSTANCE.isAvailable()) {
            if (HostUtils.isDomainName(host)) {
                int networkType = NetworkMonitor.Holder.INSTANCE.getNetworkType();
                // Enabled providers are collected first and then queried in list order; the first
                // non-empty answer is returned and the rest are not asked.
                List<DnsProvider> enabledProviders = new ArrayList<>();
                for (DnsProvider provider : scheduler.providers) {
                    if (provider.isEnable()) {
                        enabledProviders.add(provider);
                    }
                }
                for (DnsProvider provider : enabledProviders) {
                    DnsUtils.logDebug("使用" + provider.getClass().getSimpleName() + "服务查询Dns");
                    String[] ips = provider.query(host, networkType);
                    if (ips == null || ips.length <= 0) {
                        continue;
                    }
                    // 外部解析服务的结果写入缓存
                    if (!(provider instanceof Inner) && provider.enableDnsCache()) {
                        int ttl = provider.ttl();
                        if (ttl > 0) {
                            String networkId = NetworkMonitor.Holder.INSTANCE.networkId;
                            if (ips.length > 0) {
                                ArrayList<IpEntry> ipv4List = new ArrayList<>();
                                ArrayList<IpEntry> ipv6List = new ArrayList<>();
                                for (String ip : ips) {
                                    if (HostUtils.isIpv4Address(ip)) {
                                        ipv4List.add(new IpEntry(ip, ttl));
                                    } else {
                                        ipv6List.add(new IpEntry(ip, ttl));
                                    }
                                }
                                HostRecord hostRecord = new HostRecord(host, ttl, networkId, ipv4List, ipv6List);
                                DnsCacheManager.InstanceHolder.INSTANCE.putCache(host, networkId, hostRecord);
                            }
                        }
                    }
                    return ips;
                }
                // Every enabled provider returned null or an empty array.
                return null;
            }
            // Reached when the host is not a domain name. The skip is logged and null is returned,
            // so the caller falls back to the system resolver.
            DnsQueryRecord record = new DnsQueryRecord();
            record.host = host;
            record.provider = "DispatchDns";
            record.errorCode = 8;
            record.message = "DispatchDns host is a ip : " + host;
            record.netType = NetworkMonitor.Holder.INSTANCE.networkName;
            QueryLogger.getInstance().log(record);
        }
        return null;
    }

    public List<CName> getBackUpDomain() {
        // Builds a new list on each call, in the map's iteration order, which may differ between
        // calls.
        ConcurrentHashMap<String, CName> cNames = DnsConfigManager.Holder.INSTANCE.config.cnameCache;
        List<CName> cNameList = new ArrayList<>();
        for (Map.Entry<String, CName> entry : cNames.entrySet()) {
            cNameList.add(entry.getValue());
        }
        return cNameList;
    }

    public CName getBackUpDomain(String hostName) {
        // Returns null when no backup entry exists for this host name.
        return DnsConfigManager.Holder.INSTANCE.config.cnameCache.get(hostName);
    }


    // ----------- 以下是内部的一些获取配置和监听类 ------------------
    public ICollector getCollector() {
        return collector;
    }

    public ILog getLogListener() {
        return logListener;
    }


    public Context getsContext() {
        // Null until init has stored the application context.
        return sContext;
    }

}
