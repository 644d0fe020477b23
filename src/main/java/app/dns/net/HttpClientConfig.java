package app.dns.net;

import com.xiaomi.httpdns.Constant;

/**
 * Settings of an OkHttp client that HttpClientFactory builds.
 */
public class HttpClientConfig {
    // 连接和读取超时，毫秒
    public int timeout = Constant.NET_TIME_OUT;
}
