// Stand-in for the Aliyun HTTPDNS SDK (com.alibaba.sdk.android.httpdns): one service per account.
package com.alibaba.sdk.android.httpdns;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpDns {
    private static final Map<String, HttpDnsService> sServices = new ConcurrentHashMap<>();

    /**
     * This stub ignores context and secretKey, while the Aliyun SDK uses the key to sign its
     * resolve requests.
     */
    public static HttpDnsService getService(Context context, String accountId, String secretKey) {
        HttpDnsService service = sServices.get(accountId);
        if (service == null) {
            service = new HttpDnsService();
            sServices.put(accountId, service);
        }
        return service;
    }
}
