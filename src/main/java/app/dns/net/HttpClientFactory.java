package app.dns.net;

import com.xiaomi.httpdns.Constant;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Builds the clients of the DNS servers. type is the server as HttpDnsUrls numbers it; the MiDns
 * server (3) gets Constant.DEFAULT_MI_DNS_TIME_OUT, the others the config's timeout. The clients
 * share one connection pool and resolve the servers' own names through the system resolver.
 */
public class HttpClientFactory {
    public static final OkHttpClient baseClient = new OkHttpClient();

    public static OkHttpClient.Builder create(HttpClientConfig config, char type) {
        int timeout = type == 3 ? Constant.DEFAULT_MI_DNS_TIME_OUT : config.timeout;
        return baseClient.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS);
    }
}
