package com.xiaomi.httpdns.core.dns;

import app.dns.cache.DnsCache;
import app.dns.cache.DnsQueryRecord;
import app.dns.cache.DnsUtils;
import app.dns.cache.HostRecord;
import app.dns.net.DnsSource;
import app.dns.net.HttpClientConfig;
import app.dns.net.HttpClientFactory;
import app.dns.net.HttpDnsUrls;
import app.dns.network.NetworkMonitor;

import com.xiaomi.httpdns.HttpDnsManager;
import com.xiaomi.httpdns.Constant;
import com.xiaomi.httpdns.api.DnsProvider;
import com.xiaomi.httpdns.api.Inner;

import app.cache.DnsCacheManager;
import app.dns.DnsConfigManager;
import app.dns.DnsQueryScheduler;
import app.dns.report.QueryLogger;
import app.dns.net.DeviceInfo2;
import app.dns.net.HostUtils;
import app.dns.util.SignUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * XiaoMiDns 核心类
 **/
public class XiaoMiDns implements DnsProvider, Inner {

    public final String buildRequestUrl(int recordType, String... hosts) {
        long timestamp = System.currentTimeMillis() / 1000;
        // 解析类型
        int type = 3;

        if (recordType == 2) {
            type = 6;
        } else if (recordType != 3) {
            type = 4;
        }

        StringBuilder hostList = new StringBuilder();
        for (int i = 0; i < hosts.length; i++) {
            hostList.append(hosts[i]);
            if (hosts.length - 1 != i) {
                hostList.append(",");
            }
        }

        DnsCache dnsEntity = DnsConfigManager.Holder.INSTANCE.config;
        String signature = SignUtils.sign(hostList + "-" + timestamp + "-"
                + DeviceInfo2.getSha1Signature(HttpDnsManager.getInstance().getsContext()) + "-" + dnsEntity.sid);

        StringBuilder requestUrlBuilder = new StringBuilder();
        requestUrlBuilder.append("?list=").append(hostList).append("&t=").append(timestamp).append("&s=").append(signature).
                append("&pid=").append(DnsConfigManager.Holder.INSTANCE.config.appId).append("&type=").
                append(type).append("&sdkVersion=1000120").append("&countryCode=" + DnsConfigManager.Holder.INSTANCE.config.config.getCountry());
        if (DnsConfigManager.Holder.INSTANCE.config.config.isDebug()) {
            requestUrlBuilder.append("&fetch=1");
            requestUrlBuilder.append("&");
            requestUrlBuilder.append("ip=").append("203.0.113.10");
        }
        return requestUrlBuilder.toString();
    }

    @Override
    public boolean enableDnsCache() {
        return true;
    }

    @Override
    public boolean isEnable() {
        return DnsCache.switches.miDnsEnabled;
    }

    @Override
    public int ttl() {
        return 0;
    }

    @Override
    public String[] query(String host, int recordType) {
        ConcurrentHashMap<String, Integer> hostsToPreload = DnsConfigManager.Holder.INSTANCE.config.getHostsToPreload();
        // 预加载未开始
        boolean isPreloadStart = hostsToPreload.size() > 0 && hostsToPreload.containsKey(host);
        if (!isPreloadStart) {
            return null;
        }
        long start = System.currentTimeMillis();
        DnsQueryRecord dnsQueryRecord = new DnsQueryRecord();
        dnsQueryRecord.host = host;
        dnsQueryRecord.provider = "XiaoMiDns";
        HostRecord hostRecordHit = DnsCacheManager.InstanceHolder.INSTANCE.domainCache.get(host);
        boolean cacheHit = hostRecordHit != null && hostRecordHit.isValid();
        if (cacheHit) {
            dnsQueryRecord.costMs = System.currentTimeMillis() - start;
            dnsQueryRecord.result = "success";
            dnsQueryRecord.message = "命中" + " XiaomiDns cache";
            QueryLogger.getInstance().log(dnsQueryRecord);
            DnsCacheManager.InstanceHolder.INSTANCE.putCache(host, DnsSource.CACHE, hostRecordHit);
            return hostRecordHit.getIps();
        }
        String param = buildRequestUrl(recordType, host);

        List<HostRecord> records;
        FutureTask<String> futureTask = new FutureTask<>(() -> {
            final String TAG = "MiDns ";
            long loopStartTime = System.currentTimeMillis();
            Response response = null;
            String responseContent = null;
            OkHttpClient client = HttpClientFactory.create(new HttpClientConfig(), '\u0003').build();
            String url = HttpDnsUrls.getUrl('\u0003') + param;
            DnsUtils.logDebug("httpDNS url::  " + url);
            DnsUtils.logDebug(TAG + "create time  = " + (System.currentTimeMillis() - loopStartTime));
            try {
                Request request = new Request.Builder().url(url).get().build();
                response = client.newCall(request).execute();
                if (response.code() == 200) {
                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        return responseContent;
                    }
                    responseContent = responseBody.string();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (response != null) {
                    try {
                        response.close();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return responseContent;
        });
        new Thread(futureTask).start();
        String result = null;
        try {
            result = futureTask.get(Constant.DEFAULT_MI_DNS_TIME_OUT, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            DnsUtils.logDebug("MiDns超时了  " + e.getMessage());
            // 优先从缓存中加载一把
            HostRecord cachedRecord = DnsCacheManager.InstanceHolder.INSTANCE.lookup(host);
            if (cachedRecord != null) {
                if (!cachedRecord.isEmpty()) {
                    DnsUtils.logDebug("缓存命中 优先从缓存中加载 " + host);
                    DnsQueryScheduler.SingletonHolder.INSTANCE.enqueueDomain(host);
                    return cachedRecord.getIps();
                }
            }
        }
        dnsQueryRecord.costMs = System.currentTimeMillis() - start;
        DnsUtils.logDebug("MiDns time = " + (System.currentTimeMillis() - start));
        if (result != null) {
            records = null;
            Object[] objects = DnsUtils.parseMiDnsResponse(result);
            if (objects[0] != null) {
                records = (List<HostRecord>) objects[0];
            }
            if (records != null && records.size() > 0) {
                HostRecord record = records.get(0);
                if (record == null || record.isEmpty()) {
                    result = "解析异常|MiDns无解析|" + (objects[1] != null ? (String) objects[1] : "");
                } else {
                    dnsQueryRecord.result = "success";
                    QueryLogger.getInstance().log(dnsQueryRecord);
                    DnsCacheManager.InstanceHolder.INSTANCE.putCache(host, DnsSource.CACHE, record);
                    return record.getIps();
                }
            } else {
                result = "解析异常|MiDns无解析|" + (objects[1] != null ? (String) objects[1] : "");
            }
            dnsQueryRecord.errorCode = 5;
        } else {
            result = "MiDns请求异常";
            dnsQueryRecord.errorCode = 6;
        }
        dnsQueryRecord.message = result;
        dnsQueryRecord.source = DnsSource.FAILED;
        QueryLogger.getInstance().log(dnsQueryRecord);
        return null;
    }

    public boolean preload(List<String> list, int type) {
        if (list.size() == 0) return false;
        if (!isEnable()) return false;
        ArrayList<String> domains = new ArrayList<>();
        Iterator<String> it = list.iterator();

        while (it.hasNext()) {
            String host = it.next();
            if (HostUtils.isDomainName(host)) {
                domains.add(host);
            }
        }
        long start = System.currentTimeMillis();
        // 预加载前进行初始化
        NetworkMonitor.Holder.INSTANCE.prepare();
        String url = buildRequestUrl(type, domains.toArray(new String[0]));
        Response response = null;
        String responseBodyStr = null;
        OkHttpClient client = HttpClientFactory.create(new HttpClientConfig(), '\u0003').build();
        String baseUrl = HttpDnsUrls.getUrl('\u0003') + url;
        DnsUtils.logDebug("httpDNS url::  " + baseUrl);
        try {
            Request request = new Request.Builder().url(baseUrl).get().build();
            response = client.newCall(request).execute();
            if (response.code() == 200) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    responseBodyStr = responseBody.string();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        DnsUtils.logDebug("MiDns " + "preload time  = " + (System.currentTimeMillis() - start));
        if (responseBodyStr != null) {
            Object[] objects = DnsUtils.parseMiDnsResponse(responseBodyStr);
            List<HostRecord> records = null;
            if (objects[0] != null) {
                records = (List<HostRecord>) objects[0];
            }
            if (objects[1] != null) {
                if (records == null || records.size() == 0) {
                    StringBuilder joinedHosts = new StringBuilder();
                    Iterator<String> ite = domains.iterator();
                    while (ite.hasNext()) {
                        String host = ite.next();
                        joinedHosts.append(host);
                        joinedHosts.append(",");
                    }
                    DnsQueryRecord dnsQueryRecord = new DnsQueryRecord();
                    dnsQueryRecord.host = joinedHosts.toString();
                    dnsQueryRecord.costMs = System.currentTimeMillis() - start;
                    dnsQueryRecord.provider = "XiaoMiDnsMulti";
                    String result = "解析异常|MiDns无解析|" + (String) objects[1];
                    dnsQueryRecord.errorCode = 5;
                    dnsQueryRecord.message = result;
                    dnsQueryRecord.source = DnsSource.FAILED;
                    QueryLogger.getInstance().log(dnsQueryRecord);
                }
            }
            DnsCacheManager cacheManager = DnsCacheManager.InstanceHolder.INSTANCE;
            if (records != null && records.size() != 0) {
                for (HostRecord record : records) {
                    if (record != null && !record.isEmpty()) {
                        cacheManager.domainCache.put(record.host, record);
                    }
                }
            }
            // 成功请求(包含多种空解析情况)
            return true;
        } else {
            return false;
        }
    }
}
