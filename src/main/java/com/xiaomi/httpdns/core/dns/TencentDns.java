package com.xiaomi.httpdns.core.dns;

import app.dns.cache.DnsQueryRecord;
import app.dns.cache.DnsCache;
import app.dns.cache.DnsUtils;
import app.dns.cache.HostRecord;
import app.dns.net.DnsSource;
import app.dns.net.HttpClientConfig;
import app.dns.net.HttpClientFactory;
import app.dns.net.HttpDnsUrls;

import com.xiaomi.httpdns.api.DnsProvider;
import com.xiaomi.httpdns.api.Inner;

import app.cache.DnsCacheManager;
import app.dns.report.QueryLogger;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TencentDns implements DnsProvider, Inner {
    @Override
    public boolean isEnable() {
        return DnsCache.switches.tencentDnsEnabled;
    }

    @Override
    public String[] query(String domain, int networkType) {
        long startTime = System.currentTimeMillis();
        DnsQueryRecord dnsQueryRecord = new DnsQueryRecord();
        dnsQueryRecord.host = domain;
        dnsQueryRecord.provider = "TencentDns";
        OkHttpClient client = HttpClientFactory.create(new HttpClientConfig(), '\u0005').build();


        String typeParam = DnsUtils.getTypeParam(networkType);

        String urlStr = HttpDnsUrls.getUrl('\u0005') + domain + typeParam;
        DnsUtils.logDebug("httpDNS url::  " + urlStr);
        Request request = new Request.Builder().url(urlStr).get().build();
        Response response = null;

        String result = null;
        int httpCode = 0;
        try {
            response = client.newCall(request).execute();
            httpCode = response.code();
            if (httpCode == 200) {
                ResponseBody body = response.body();
                if (body != null) {
                    result = body.string();
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
        dnsQueryRecord.httpCode = httpCode;
        dnsQueryRecord.redirected = httpCode == 302;

        dnsQueryRecord.costMs = System.currentTimeMillis() - startTime;
        if (result != null) {
            HostRecord record = DnsUtils.parseDnsResponse(result, domain);
            if (record != null) {
                String[] ips = record.getIps();
                //成功
                dnsQueryRecord.result = "success";
                QueryLogger.getInstance().log(dnsQueryRecord);


                //添加缓存
                DnsCacheManager.InstanceHolder.INSTANCE
                        .putCache(domain, DnsSource.CACHE, record);

                return ips;
            } else {
                dnsQueryRecord.message = "解析异常|TencentDns无解析";
                dnsQueryRecord.errorCode = 5;
            }


        } else {
            dnsQueryRecord.message = "TencentDns请求异常";
            dnsQueryRecord.errorCode = 6;
        }
        dnsQueryRecord.source = DnsSource.FAILED;
        QueryLogger.getInstance().log(dnsQueryRecord);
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
