package app.dns;

import app.dns.cache.DnsCache;
import app.dns.cache.DnsUtils;
import app.dns.cache.HostRecord;
import app.dns.cache.IpEntry;
import app.dns.config.DnsConfigLoader;
import app.dns.net.DeviceInfo;
import app.dns.net.DeviceInfo2;
import app.dns.net.HttpClientConfig;
import app.dns.net.HttpClientFactory;
import app.dns.net.HttpDnsUrls;
import app.dns.network.NetworkMonitor;
import app.dns.thread.ThreadPools;
import app.dns.util.SignUtils;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.httpdns.Constant;
import com.xiaomi.httpdns.HttpDnsManager;
import com.xiaomi.httpdns.data.CName;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DnsConfigManager {

    public final DnsCache config = new DnsCache();

    public final DnsSpeedTester dnsCache = new DnsSpeedTester();

    public boolean isRequesting = false;

    public final ExecutorService configExecutor = ThreadPools.createNamedExecutor("config");

    public final ExecutorService executor = ThreadPools.createProbeExecutor();

    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                refresh(false);
            }
        }
    };

    public final Runnable refreshTask = this::fetchConfig;

    public DnsConfigManager() {
    }

    public void refreshIfDue() {
        if (!handler.hasMessages(1)) {
            refresh(false);
        }
    }

    public void refresh(boolean isForce) {
        if (!Constant.USE_NET) {
            return;
        }
        boolean backgroundEnabled = !ForegroundTracker.isBackground || config.config.isBackgroundUpdate();
        if (!backgroundEnabled) {
            return;
        }
        if (isForce) {
            handler.removeCallbacksAndMessages(null);
            scheduleRefresh(true);
            return;
        }
        boolean scheduleImmediate = false;
        if (!isRequesting) {
            isRequesting = true;
            if (NetworkMonitor.Holder.INSTANCE.isAvailable()) {
                configExecutor.execute(refreshTask);
                return;
            }
            isRequesting = false;
            scheduleImmediate = true;
        }
        if (scheduleImmediate) {
            handler.removeCallbacksAndMessages(null);
        } else if (handler.hasMessages(1)) {
            return;
        }
        scheduleRefresh(scheduleImmediate);
    }

    public final void scheduleRefresh(boolean isRetry) {
        Message message = new Message();
        message.what = 1;
        if (Build.VERSION.SDK_INT >= 22) {
            message.setAsynchronous(true);
        }
        long j;
        if (isRetry) {
            DnsUtils.logDebug("网络延时2s尝试重连配置列表");
            j = 2000L;
        } else {
            // Poll again before the TTL expires, at most 15s early
            j = config.refreshTtl * 1000L;
            j -= j / 4 >= 15000 ? 15000 : j / 4;
            DnsUtils.logDebug("延时" + (j / 1000) + "s 后再轮训配置列表");
        }
        handler.sendMessageDelayed(message, j);
    }

    private void fetchConfig() {
        boolean z = true;
        int retryCount = 0;
        while (z && retryCount < 2) {
            OkHttpClient okHttpClient = HttpClientFactory.create(new HttpClientConfig(), '\u0001').build();
            String url = HttpDnsUrls.getUrl('\u0001');
            DnsUtils.logDebug("httpDNS url::  " + url);
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("ua=");
            if (DeviceInfo.userAgent == null) {
                StringBuffer buffer = new StringBuffer()
                        .append(DeviceInfo.getSystemProperty("ro.product.manufacturer")).append("|")
                        .append(DeviceInfo.getDeviceModel()).append("|")
                        .append(DeviceInfo.getSystemProperty("ro.build.display.id")).append("|")
                        .append(DeviceInfo.getSystemProperty("ro.build.version.sdk")).append("|");
                if (DeviceInfo.device == null) {
                    DeviceInfo.device = DeviceInfo.getSystemProperty("ro.product.device");
                }
                buffer.append(DeviceInfo.device);
                try {
                    DeviceInfo.userAgent = URLEncoder.encode(buffer.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    DeviceInfo.userAgent = "";
                }
            }
            stringBuilder.append(DeviceInfo.userAgent);
            stringBuilder.append("&oaid=");
            stringBuilder.append("");
            stringBuilder.append("&versionCode=");
            stringBuilder.append("1000120");
            stringBuilder.append("&appID=");
            stringBuilder.append(config.appId);
            stringBuilder.append("&packageName=");
            stringBuilder.append(config.sid);
            stringBuilder.append("&timestamp=");
            stringBuilder.append(timestamp);
            stringBuilder.append("&country=");
            stringBuilder.append(Holder.INSTANCE.config.config.getCountry());
            stringBuilder.append("&sign=");
            StringBuilder signBuilder = new StringBuilder();
            signBuilder.append("admin-dns-staging.sdk.example");
            signBuilder.append("-");
            signBuilder.append(timestamp);
            signBuilder.append("-");
            signBuilder.append(DeviceInfo2.getSha1Signature(HttpDnsManager.getInstance().getsContext()));
            signBuilder.append("-");
            signBuilder.append(config.sid);
            stringBuilder.append(SignUtils.sign(signBuilder.toString()));
            String body = stringBuilder.toString();
            DnsUtils.logDebug("配置接口入参：\n" + body);
            String responseBody = null;
            MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
            Response response = null;
            try {
                Request request = new Request.Builder().url(url).post(RequestBody.create(body, mediaType)).build();
                response = okHttpClient.newCall(request).execute();
                if (response.code() == 200) {
                    ResponseBody responseBodyObj = response.body();
                    if (responseBodyObj != null) {
                        responseBody = responseBodyObj.string();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                if (response != null) {
                    try {
                        response.close();
                    } catch (Throwable t2) {
                        t2.printStackTrace();
                    }
                }
            }
            if (responseBody != null) {
                DnsUtils.logDebug("配置接口响应：\n" + responseBody);
                JSONObject jSONObject;
                HashMap<String, Object> map;
                int refreshInterval;

                DnsCache dnsConfig = config;
                try {
                    if (!TextUtils.isEmpty(responseBody)) {
                        jSONObject = new JSONObject(responseBody);
                        if (jSONObject.optInt("errCode") == 200) {
                            JSONObject payload = jSONObject.getJSONObject("payload");

                            if (payload.has("ttl")) {
                                refreshInterval = payload.optInt("ttl");
                                if (refreshInterval > 0) {
                                    dnsConfig.refreshTtl = refreshInterval;
                                } else {
                                    dnsConfig.refreshTtl = 240;
                                }
                            } else {
                                refreshInterval = 0;
                            }
                            map = new HashMap();
                            int localDns;
                            String backupIp;
                            String miUrl;
                            if (payload.has("localDnsTTL")) {
                                localDns = payload.optInt("localDnsTTL");
                                if (localDns > 0) {
                                    DnsCache.defaultTtl = localDns;
                                    map.put("DEFAULT_TTL", localDns);
                                }
                            }

                            if (payload.has("localDnsTimeout")) {
                                localDns = payload.optInt("localDnsTimeout");
                                if (localDns > 0) {
                                    DnsCache.timeout = localDns;
                                    map.put("LOCAL_DNS_TIME_OUT", localDns);
                                }
                            }

                            if (payload.has("cdnStrategy")) {
                                localDns = payload.optInt("cdnStrategy");
                                if (localDns >= 0) {
                                    DnsCache.queryCount = localDns;
                                    map.put("CDN_STRATEGY", localDns);
                                }
                            }

                            if (payload.has("ipDetectorDuration")) {
                                dnsConfig.cacheTtl = payload.optLong("ipDetectorDuration");
                            }

                            if (payload.has("backupIp")) {
                                backupIp = payload.optString("backupIp");
                                if (!TextUtils.isEmpty(backupIp)
                                        && !backupIp.equals(DnsCache.dnsServer)) {
                                    DnsCache.dnsServer = backupIp;
                                    map.put("backUpIp", backupIp);
                                }
                            }

                            if (payload.has("backupMiIp")) {
                                miUrl = payload.optString("backupMiIp");
                                if (!TextUtils.isEmpty(miUrl)
                                        && !miUrl.equals(DnsCache.region)) {
                                    DnsCache.region = miUrl;
                                    map.put("backUpMiIp", miUrl);
                                }
                            }
                            if (payload.has("socketPort")) {
                                dnsConfig.port = payload.optInt("socketPort");
                            }

                            if (payload.has("isEnableProbe")) {
                                dnsConfig.cacheEnabled =
                                        payload.optBoolean("isEnableProbe");
                            }

                            boolean isEnable;
                            if (payload.has("isEnableHttpDns")) {
                                isEnable = payload.optBoolean("isEnableHttpDns");
                                if (DnsCache.sharedLock.httpDnsEnabled != isEnable) {
                                    map.put("httpDns", isEnable);
                                }
                                DnsCache.sharedLock.httpDnsEnabled = isEnable;
                            }

                            if (payload.has("isEnableMiDns")) {
                                isEnable = payload.optBoolean("isEnableMiDns");
                                if (DnsCache.sharedLock.miDnsEnabled != isEnable) {
                                    map.put("miDns", isEnable);
                                }
                                DnsCache.sharedLock.miDnsEnabled = isEnable;
                            }

                            if (payload.has("isEnableCacheDns")) {
                                isEnable = payload.optBoolean("isEnableCacheDns");
                                if (DnsCache.sharedLock.cacheDnsEnabled != isEnable) {
                                    map.put("cacheDns", isEnable);
                                }
                                DnsCache.sharedLock.cacheDnsEnabled = isEnable;
                            }

                            if (payload.has("isEnableLocalDns")) {
                                isEnable = payload.optBoolean("isEnableLocalDns");
                                if (DnsCache.sharedLock.localDnsEnabled != isEnable) {
                                    map.put("localDns", isEnable);
                                }
                                DnsCache.sharedLock.localDnsEnabled = isEnable;
                            }

                            if (payload.has("isEnableAliDns")) {
                                isEnable = payload.optBoolean("isEnableAliDns");
                                if (DnsCache.sharedLock.aliDnsEnabled != isEnable) {
                                    map.put("aLiDns", isEnable);
                                }
                                DnsCache.sharedLock.aliDnsEnabled = isEnable;
                            }

                            if (payload.has("isEnableTencentDns")) {
                                isEnable = payload.optBoolean("isEnableTencentDns");
                                if (DnsCache.sharedLock.tencentDnsEnabled != isEnable) {
                                    map.put("tencentDns", isEnable);
                                }
                                DnsCache.sharedLock.tencentDnsEnabled = isEnable;
                            }

                            if (payload.has("isEnableGoogleDns")) {
                                isEnable = payload.optBoolean("isEnableGoogleDns");
                                if (DnsCache.sharedLock.googleDnsEnabled != isEnable) {
                                    map.put("googleDns", isEnable);
                                }
                                DnsCache.sharedLock.googleDnsEnabled = isEnable;
                            }

                            if (payload.has("isEnableSDKIpCheck")) {
                                isEnable = payload.optBoolean("isEnableSDKIpCheck");
                                if (DnsCache.sharedLock.sdkIpCheckEnabled != isEnable) {
                                    map.put("SDK_IP_LEGAL_CHECK", isEnable);
                                }
                                DnsCache.sharedLock.sdkIpCheckEnabled = isEnable;
                            }

                            int length;
                            if (payload.has("illegalIps")
                                    && payload.get("illegalIps") instanceof JSONArray) {
                                JSONArray jsonArray = payload.getJSONArray("illegalIps");
                                StringBuilder append = new StringBuilder();
                                length = jsonArray.length();

                                if (length > 0) {
                                    for (int i = 0; i < length; i++) {
                                        if (i != length - 1) {
                                            append.append(jsonArray.getString(i)).append(",");
                                        } else {
                                            append.append(jsonArray.getString(i));
                                        }
                                    }
                                }

                                dnsConfig.extraInfo = append.toString().trim();
                                map.put("ILLEGAL_IPS", dnsConfig.extraInfo);
                            }

                            if (!map.isEmpty()) {
                                DnsConfigLoader.Holder.INSTANCE.saveAsync(map);
                            }

                            boolean isOrigin;
                            if (payload.has("address")) {
                                JSONArray jsonArray = payload.getJSONArray("address");
                                length = jsonArray.length();
                                HashMap<String, Object> map2 = new HashMap();
                                map2.put("CONFIG_DB_SAVE_TIME", SystemClock.elapsedRealtime());
                                map2.put("CONFIG_CACHE_IP", jsonArray.toString());
                                DnsConfigLoader.Holder.INSTANCE.saveAsync(map2);

                                if (length > 0) {
                                    ConcurrentHashMap<String, HostRecord> concurrentHashMap =
                                            new ConcurrentHashMap();
                                    ConcurrentHashMap hostCache = new ConcurrentHashMap();
                                    ConcurrentHashMap concurrentHashMap3 = new ConcurrentHashMap();

                                    for (int i = 0; i < length; i++) {
                                        JSONObject jSONObject2 = jsonArray.optJSONObject(i);
                                        String domain = jSONObject2.optString("domain");
                                        String str7 = domain;
                                        if (!TextUtils.isEmpty(str7)) {
                                            int type = jSONObject2.has("type")
                                                    ? jSONObject2.getInt("type")
                                                    : 1;
                                            isOrigin = type == 2;
                                            concurrentHashMap3.put(domain, type);

                                            if (!isOrigin) {
                                                List arrayList = new ArrayList();
                                                List arrayList2 = new ArrayList();
                                                List list3 = new ArrayList();
                                                JSONArray jsonArray2 = jSONObject2.getJSONArray("ipv4List");
                                                if (jsonArray2.length() > 0) {
                                                    for (int j = 0; j < jsonArray2.length(); j++) {
                                                        String str8 = jsonArray2.optString(j);
                                                        String str9 = str8;
                                                        if (!TextUtils.isEmpty(str9)) {
                                                            arrayList.add(new IpEntry(str8, refreshInterval));
                                                            list3.add(str8);
                                                        }
                                                    }
                                                }

                                                JSONArray jsonArray3 = jSONObject2.getJSONArray("ipv6List");
                                                if (jsonArray3.length() > 0) {
                                                    for (int j = 0; j < jsonArray3.length(); j++) {
                                                        String str10 = jsonArray3.optString(j);
                                                        String str11 = str10;
                                                        if (!TextUtils.isEmpty(str11)) {
                                                            arrayList2.add(
                                                                    new IpEntry(str10, refreshInterval));
                                                            list3.add(str10);
                                                        }
                                                    }
                                                }

                                                if (arrayList.size() != 0 || arrayList2.size() != 0) {
                                                    long refreshTime = refreshInterval;
                                                    concurrentHashMap.put(
                                                            domain,
                                                            new HostRecord(
                                                                    domain,
                                                                    refreshTime,
                                                                    NetworkMonitor.Holder.INSTANCE.networkId,
                                                                    arrayList,
                                                                    arrayList2));
                                                    hostCache.put(domain, list3);
                                                }
                                            }
                                        }
                                    }

                                    isOrigin = !concurrentHashMap3.equals(dnsConfig.defaultHosts);
                                    if (isOrigin) {
                                        dnsConfig.defaultHosts.clear();
                                        dnsConfig.defaultHosts.putAll(concurrentHashMap3);
                                    }

                                    dnsConfig.updateCache(concurrentHashMap, hostCache);
                                    dnsConfig.backupHostCache.clear();
                                    dnsConfig.backupHostCache.putAll(concurrentHashMap);
                                }
                            }

                            if (payload.has("cname")) {
                                JSONArray jsonArray = payload.getJSONArray("cname");

                                for (int num = 0; num < jsonArray.length(); num++) {
                                    JSONObject jSONObject2 = jsonArray.getJSONObject(num);
                                    String domain = jSONObject2.getString("origin");
                                    JSONArray jsonArray2 = jSONObject2.getJSONArray("backUp");
                                    length = jsonArray2.length();
                                    if (length > 0) {
                                        String[] backUp2 = new String[length];

                                        for (int j = 0; j < length; j++) {
                                            backUp2[j] = jsonArray2.optString(j);
                                        }

                                        CName cName =
                                                new CName(domain, backUp2);
                                        dnsConfig.cnameCache.put(domain, cName);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ConcurrentHashMap<String, HostRecord> concurrentHashMap2 = config.hostCache;
                if (concurrentHashMap2.size() > 0) {
                    if (config.origin == null) {
                        config.origin = NetworkMonitor.Holder.INSTANCE.networkId;
                    }
                    if (config.cacheEnabled) {
                        if (!config.changed) {
                            String currentOrigin = NetworkMonitor.Holder.INSTANCE.networkId;
                            boolean originChanged;
                            if (!currentOrigin.equals(config.origin)) {
                                config.origin = currentOrigin;
                                originChanged = true;
                            } else {
                                originChanged = false;
                            }
                            z = originChanged
                                    || SystemClock.elapsedRealtime() - config.lastRefreshTime > config.cacheTtl * 1000L;
                        } else {
                            z = true;
                        }
                    } else {
                        z = false;
                    }
                } else {
                    z = false;
                }

                DnsUtils.logDebug("是否执行IP访问耗时检测：" + z);
                if (z) {
                    for (Map.Entry<String, HostRecord> entry : concurrentHashMap2.entrySet()) {
                        dnsCache.startProbe(entry.getKey(), entry.getValue());
                    }
                    config.lastRefreshTime = SystemClock.elapsedRealtime();
                }
                z = false;
            }
            retryCount++;
        }

        isRequesting = false;
        scheduleRefresh(false);
    }

    public static final class Holder {
        public static final DnsConfigManager INSTANCE = new DnsConfigManager();
    }
}
