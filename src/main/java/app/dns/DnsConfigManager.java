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

    public final DnsSpeedTester speedTester = new DnsSpeedTester();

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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            message.setAsynchronous(true);
        }
        long delayMillis;
        if (isRetry) {
            DnsUtils.logDebug("网络延时2s尝试重连配置列表");
            delayMillis = 2000L;
        } else {
            // Poll again before the TTL expires, at most 15s early
            delayMillis = config.refreshTtl * 1000L;
            delayMillis -= delayMillis / 4 >= 15000 ? 15000 : delayMillis / 4;
            DnsUtils.logDebug("延时" + (delayMillis / 1000) + "s 后再轮训配置列表");
        }
        handler.sendMessageDelayed(message, delayMillis);
    }

    private void fetchConfig() {
        boolean pending = true;
        int retryCount = 0;
        while (pending && retryCount < 2) {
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
                JSONObject responseJson;
                HashMap<String, Object> valuesToSave;
                int refreshInterval;

                DnsCache dnsConfig = config;
                try {
                    if (!TextUtils.isEmpty(responseBody)) {
                        responseJson = new JSONObject(responseBody);
                        if (responseJson.optInt("errCode") == 200) {
                            JSONObject payload = responseJson.getJSONObject("payload");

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
                            valuesToSave = new HashMap();
                            int intValue;
                            String backupIp;
                            String backupMiIp;
                            if (payload.has("localDnsTTL")) {
                                intValue = payload.optInt("localDnsTTL");
                                if (intValue > 0) {
                                    DnsCache.defaultTtl = intValue;
                                    valuesToSave.put("DEFAULT_TTL", intValue);
                                }
                            }

                            if (payload.has("localDnsTimeout")) {
                                intValue = payload.optInt("localDnsTimeout");
                                if (intValue > 0) {
                                    DnsCache.timeout = intValue;
                                    valuesToSave.put("LOCAL_DNS_TIME_OUT", intValue);
                                }
                            }

                            if (payload.has("cdnStrategy")) {
                                intValue = payload.optInt("cdnStrategy");
                                if (intValue >= 0) {
                                    DnsCache.queryCount = intValue;
                                    valuesToSave.put("CDN_STRATEGY", intValue);
                                }
                            }

                            if (payload.has("ipDetectorDuration")) {
                                dnsConfig.probeInterval = payload.optLong("ipDetectorDuration");
                            }

                            if (payload.has("backupIp")) {
                                backupIp = payload.optString("backupIp");
                                if (!TextUtils.isEmpty(backupIp)
                                        && !backupIp.equals(DnsCache.dnsServer)) {
                                    DnsCache.dnsServer = backupIp;
                                    valuesToSave.put("backUpIp", backupIp);
                                }
                            }

                            if (payload.has("backupMiIp")) {
                                backupMiIp = payload.optString("backupMiIp");
                                if (!TextUtils.isEmpty(backupMiIp)
                                        && !backupMiIp.equals(DnsCache.miDnsServer)) {
                                    DnsCache.miDnsServer = backupMiIp;
                                    valuesToSave.put("backUpMiIp", backupMiIp);
                                }
                            }
                            if (payload.has("socketPort")) {
                                dnsConfig.port = payload.optInt("socketPort");
                            }

                            if (payload.has("isEnableProbe")) {
                                dnsConfig.probeEnabled =
                                        payload.optBoolean("isEnableProbe");
                            }

                            boolean isEnable;
                            if (payload.has("isEnableHttpDns")) {
                                isEnable = payload.optBoolean("isEnableHttpDns");
                                if (DnsCache.switches.httpDnsEnabled != isEnable) {
                                    valuesToSave.put("httpDns", isEnable);
                                }
                                DnsCache.switches.httpDnsEnabled = isEnable;
                            }

                            if (payload.has("isEnableMiDns")) {
                                isEnable = payload.optBoolean("isEnableMiDns");
                                if (DnsCache.switches.miDnsEnabled != isEnable) {
                                    valuesToSave.put("miDns", isEnable);
                                }
                                DnsCache.switches.miDnsEnabled = isEnable;
                            }

                            if (payload.has("isEnableCacheDns")) {
                                isEnable = payload.optBoolean("isEnableCacheDns");
                                if (DnsCache.switches.cacheDnsEnabled != isEnable) {
                                    valuesToSave.put("cacheDns", isEnable);
                                }
                                DnsCache.switches.cacheDnsEnabled = isEnable;
                            }

                            if (payload.has("isEnableLocalDns")) {
                                isEnable = payload.optBoolean("isEnableLocalDns");
                                if (DnsCache.switches.localDnsEnabled != isEnable) {
                                    valuesToSave.put("localDns", isEnable);
                                }
                                DnsCache.switches.localDnsEnabled = isEnable;
                            }

                            if (payload.has("isEnableAliDns")) {
                                isEnable = payload.optBoolean("isEnableAliDns");
                                if (DnsCache.switches.aliDnsEnabled != isEnable) {
                                    valuesToSave.put("aLiDns", isEnable);
                                }
                                DnsCache.switches.aliDnsEnabled = isEnable;
                            }

                            if (payload.has("isEnableTencentDns")) {
                                isEnable = payload.optBoolean("isEnableTencentDns");
                                if (DnsCache.switches.tencentDnsEnabled != isEnable) {
                                    valuesToSave.put("tencentDns", isEnable);
                                }
                                DnsCache.switches.tencentDnsEnabled = isEnable;
                            }

                            if (payload.has("isEnableGoogleDns")) {
                                isEnable = payload.optBoolean("isEnableGoogleDns");
                                if (DnsCache.switches.googleDnsEnabled != isEnable) {
                                    valuesToSave.put("googleDns", isEnable);
                                }
                                DnsCache.switches.googleDnsEnabled = isEnable;
                            }

                            if (payload.has("isEnableSDKIpCheck")) {
                                isEnable = payload.optBoolean("isEnableSDKIpCheck");
                                if (DnsCache.switches.sdkIpCheckEnabled != isEnable) {
                                    valuesToSave.put("SDK_IP_LEGAL_CHECK", isEnable);
                                }
                                DnsCache.switches.sdkIpCheckEnabled = isEnable;
                            }

                            int length;
                            if (payload.has("illegalIps")
                                    && payload.get("illegalIps") instanceof JSONArray) {
                                JSONArray illegalIpArray = payload.getJSONArray("illegalIps");
                                StringBuilder illegalIps = new StringBuilder();
                                length = illegalIpArray.length();

                                if (length > 0) {
                                    for (int i = 0; i < length; i++) {
                                        if (i != length - 1) {
                                            illegalIps.append(illegalIpArray.getString(i)).append(",");
                                        } else {
                                            illegalIps.append(illegalIpArray.getString(i));
                                        }
                                    }
                                }

                                dnsConfig.illegalIps = illegalIps.toString().trim();
                                valuesToSave.put("ILLEGAL_IPS", dnsConfig.illegalIps);
                            }

                            if (!valuesToSave.isEmpty()) {
                                DnsConfigLoader.Holder.INSTANCE.saveAsync(valuesToSave);
                            }

                            boolean isOrigin;
                            if (payload.has("address")) {
                                JSONArray addressArray = payload.getJSONArray("address");
                                length = addressArray.length();
                                HashMap<String, Object> ipCacheValues = new HashMap();
                                ipCacheValues.put("CONFIG_DB_SAVE_TIME", SystemClock.elapsedRealtime());
                                ipCacheValues.put("CONFIG_CACHE_IP", addressArray.toString());
                                DnsConfigLoader.Holder.INSTANCE.saveAsync(ipCacheValues);

                                if (length > 0) {
                                    ConcurrentHashMap<String, HostRecord> hostRecords =
                                            new ConcurrentHashMap();
                                    ConcurrentHashMap hostIps = new ConcurrentHashMap();
                                    ConcurrentHashMap hostTypes = new ConcurrentHashMap();

                                    for (int i = 0; i < length; i++) {
                                        JSONObject hostJson = addressArray.optJSONObject(i);
                                        String domain = hostJson.optString("domain");
                                        if (!TextUtils.isEmpty(domain)) {
                                            int type = hostJson.has("type")
                                                    ? hostJson.getInt("type")
                                                    : 1;
                                            isOrigin = type == 2;
                                            hostTypes.put(domain, type);

                                            if (!isOrigin) {
                                                List ipv4Entries = new ArrayList();
                                                List ipv6Entries = new ArrayList();
                                                List ips = new ArrayList();
                                                JSONArray ipv4Array = hostJson.getJSONArray("ipv4List");
                                                if (ipv4Array.length() > 0) {
                                                    for (int j = 0; j < ipv4Array.length(); j++) {
                                                        String ip = ipv4Array.optString(j);
                                                        if (!TextUtils.isEmpty(ip)) {
                                                            ipv4Entries.add(new IpEntry(ip, refreshInterval));
                                                            ips.add(ip);
                                                        }
                                                    }
                                                }

                                                JSONArray ipv6Array = hostJson.getJSONArray("ipv6List");
                                                if (ipv6Array.length() > 0) {
                                                    for (int j = 0; j < ipv6Array.length(); j++) {
                                                        String ip = ipv6Array.optString(j);
                                                        if (!TextUtils.isEmpty(ip)) {
                                                            ipv6Entries.add(
                                                                    new IpEntry(ip, refreshInterval));
                                                            ips.add(ip);
                                                        }
                                                    }
                                                }

                                                if (ipv4Entries.size() != 0 || ipv6Entries.size() != 0) {
                                                    hostRecords.put(
                                                            domain,
                                                            new HostRecord(
                                                                    domain,
                                                                    refreshInterval,
                                                                    NetworkMonitor.Holder.INSTANCE.networkId,
                                                                    ipv4Entries,
                                                                    ipv6Entries));
                                                    hostIps.put(domain, ips);
                                                }
                                            }
                                        }
                                    }

                                    isOrigin = !hostTypes.equals(dnsConfig.defaultHosts);
                                    if (isOrigin) {
                                        dnsConfig.defaultHosts.clear();
                                        dnsConfig.defaultHosts.putAll(hostTypes);
                                    }

                                    dnsConfig.updateCache(hostRecords, hostIps);
                                    dnsConfig.backupHostCache.clear();
                                    dnsConfig.backupHostCache.putAll(hostRecords);
                                }
                            }

                            if (payload.has("cname")) {
                                JSONArray cnameArray = payload.getJSONArray("cname");

                                for (int i = 0; i < cnameArray.length(); i++) {
                                    JSONObject cnameJson = cnameArray.getJSONObject(i);
                                    String domain = cnameJson.getString("origin");
                                    JSONArray backupArray = cnameJson.getJSONArray("backUp");
                                    length = backupArray.length();
                                    if (length > 0) {
                                        String[] backups = new String[length];

                                        for (int j = 0; j < length; j++) {
                                            backups[j] = backupArray.optString(j);
                                        }

                                        CName cName =
                                                new CName(domain, backups);
                                        dnsConfig.cnameCache.put(domain, cName);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ConcurrentHashMap<String, HostRecord> cachedHosts = config.hostCache;
                if (cachedHosts.size() > 0) {
                    if (config.origin == null) {
                        config.origin = NetworkMonitor.Holder.INSTANCE.networkId;
                    }
                    if (config.probeEnabled) {
                        if (!config.changed) {
                            String currentOrigin = NetworkMonitor.Holder.INSTANCE.networkId;
                            boolean originChanged;
                            if (!currentOrigin.equals(config.origin)) {
                                config.origin = currentOrigin;
                                originChanged = true;
                            } else {
                                originChanged = false;
                            }
                            pending = originChanged
                                    || SystemClock.elapsedRealtime() - config.lastRefreshTime > config.probeInterval * 1000L;
                        } else {
                            pending = true;
                        }
                    } else {
                        pending = false;
                    }
                } else {
                    pending = false;
                }

                DnsUtils.logDebug("是否执行IP访问耗时检测：" + pending);
                if (pending) {
                    for (Map.Entry<String, HostRecord> entry : cachedHosts.entrySet()) {
                        speedTester.startProbe(entry.getKey(), entry.getValue());
                    }
                    config.lastRefreshTime = SystemClock.elapsedRealtime();
                }
                pending = false;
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
