/*
 * Collects request options and applies them to a new Connection or one of its subclasses. Each
 * new...Connection method constructs the connection from the stored URL and passes it through
 * configConnection, which copies the flags into the connection's package-private fields.
 * newProxyConnection also lets a ProxyRequest add data-usage tags, parameters and headers.
 * Defaults are GET with base parameters on and no device token, and newSimpleBuilder turns base
 * parameters off. One builder can create several connections, each taking the values set at that
 * moment.
 */
package com.xiaomi.appuniverse.common.network.connection;

import com.xiaomi.appuniverse.common.network.proxy.ConnectionWithProxy;
import com.xiaomi.appuniverse.data.networkstats.DataUsageEvent;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.UriUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConnectionBuilder {

    private String url;

    /**
     * By default requests use GET, add base parameters and omit the device token.
     */
    private boolean useGet = true;
    private boolean needBaseParams = true;
    private boolean needDeviceToken;

    private long contentSizeLimit = -1;
    private boolean useOkHttp = false;

    private int connectTimeout = -1;
    private int readTimeout = -1;

    private boolean useHttp;

    /**
     * Options for a proxied request. Digest parameters, LRU caching and the proxy timeout go into
     * ProxyParams, which the ConnectionWithProxy constructor receives; the rest are applied to the
     * connection afterwards by configProxyConnection.
     */
    public static class ProxyRequest {

        private static final String PROXY_REQUEST_TAG = "ProxiedRequest";

        private boolean isRetry;
        private Map<String, String> requestHeaders;
        private HashMap<String, String> requestParams;

        private ConnectionWithProxy.ProxyParams proxyParams = new ConnectionWithProxy.ProxyParams();

        public Connection configProxyConnection(Connection connection) {
            // isRetry is passed through as the connection's skip-original-host flag.
            connection.setSkipOriginalHost(isRetry);
            // Marking the request as front-end proxied makes requestString skip logging its
            // result.
            connection.setDataUsageParam(DataUsageEvent.PARAM_IS_FROUNT_END_PROXIED, DataUsageEvent.VALUE_TRUE);
            connection.setDataUsageParam(DataUsageEvent.PARAM_TAG, PROXY_REQUEST_TAG);

            if (!CollectionUtils.isEmpty(requestParams)) {
                Parameter parameter = connection.getParameter();
                for (Map.Entry<String, String> entry : requestParams.entrySet()) {
                    parameter.add(entry.getKey(), entry.getValue());
                }
            }

            if (!CollectionUtils.isEmpty(requestHeaders)) {
                for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                    // Headers pass through addRequestHeader, which drops empty keys and values.
                    connection.addRequestHeader(entry.getKey(), entry.getValue());
                }
            }

            return connection;
        }

        public ConnectionWithProxy.ProxyParams getProxyParams() {
            return proxyParams;
        }

        public ProxyRequest setDigestParams(LinkedHashMap<String, String> digestParams) {
            proxyParams.setDigestParams(digestParams);
            return this;
        }

        public ProxyRequest setIsRetry(boolean isRetry) {
            this.isRetry = isRetry;
            return this;
        }

        public ProxyRequest setNeedLruCache(boolean needLruCache) {
            proxyParams.needLruCache = needLruCache;
            return this;
        }

        public ProxyRequest setProxyTimeout(int proxyTimeout) {
            proxyParams.proxyTimeout = proxyTimeout;
            return this;
        }

        public ProxyRequest setRequestHeaders(Map<String, String> requestHeaders) {
            this.requestHeaders = requestHeaders;
            return this;
        }

        public ProxyRequest setRequestParams(HashMap<String, String> requestParams) {
            this.requestParams = requestParams;
            return this;
        }
    }

    /**
     * The constructors are private, so builders come only from the static newBuilder and
     * newSimpleBuilder factories.
     */
    private ConnectionBuilder(String url) {
        this.url = url;
    }

    private ConnectionBuilder(String baseUrl, String path) {
        this(UriUtils.connect(baseUrl, path));
    }

    /**
     * Copies the builder's flags onto the connection. It has to run before any request, because
     * requestUnsafe reads useGet and useHttp when it builds the final URL.
     */
    private Connection configConnection(Connection connection) {
        connection.needDeviceToken = needDeviceToken;
        connection.useGet = useGet;
        connection.useOkHttp = useOkHttp;
        connection.useHttp = useHttp;
        connection.connectTimeout = connectTimeout;
        connection.readTimeout = readTimeout;
        connection.needBaseParams = needBaseParams;

        return connection;
    }

    public static ConnectionBuilder newBuilder(String url) {
        return new ConnectionBuilder(url);
    }

    public static ConnectionBuilder newBuilder(String baseUrl, String path) {
        return new ConnectionBuilder(baseUrl, path);
    }

    public static Connection newConnection(String baseUrl) {
        return newBuilder(baseUrl).newConnection();
    }

    public static ConnectionWithLoginInfo newLoginConnection(String url) {
        return newBuilder(url).newLoginConnection();
    }

    public static ConnectionRSA newRSAConnection(String url) {
        return newBuilder(url).newRSAConnection();
    }

    public static ConnectionBuilder newSimpleBuilder(String url) {
        // Same as newBuilder, but with base parameters turned off.
        return new ConnectionBuilder(url).setNeedBaseParams(false);
    }

    public static ConnectionBuilder newSimpleBuilder(String baseUrl, String path) {
        return new ConnectionBuilder(baseUrl, path).setNeedBaseParams(false);
    }

    public Connection newConnection() {
        return configConnection(new Connection(url));
    }

    public Connection newProxyConnection(ProxyRequest proxyRequest) {
        // The builder flags are applied first, then the proxy tags, parameters and headers from
        // the ProxyRequest.
        return proxyRequest.configProxyConnection(configConnection(new ConnectionWithProxy(url, proxyRequest.getProxyParams())));
    }

    public ConnectionRSA newRSAConnection() {
        ConnectionRSA connectionRSA = new ConnectionRSA(url);
        configConnection(connectionRSA);
        return connectionRSA;
    }

    public ConnectionSaltSignature newSaltSignatureConnection(){
        ConnectionSaltSignature connection = new ConnectionSaltSignature(url);
        configConnection(connection);
        return connection;
    }

    public ConnectionWithLoginInfo newLoginConnection() {
        ConnectionWithLoginInfo connectionWithLoginInfo = new ConnectionWithLoginInfo(url);
        configConnection(connectionWithLoginInfo);
        return connectionWithLoginInfo;
    }

    public ConnectionBuilder setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public ConnectionBuilder setFileRequest() {
        // Turns off both base parameters and the device token in one call.
        needBaseParams = false;
        needDeviceToken = false;
        return this;
    }

    public ConnectionBuilder setNeedBaseParams(boolean needBaseParams) {
        this.needBaseParams = needBaseParams;
        return this;
    }

    public ConnectionBuilder setNeedDeviceToken(boolean needDeviceToken) {
        this.needDeviceToken = needDeviceToken;
        return this;
    }

    public ConnectionBuilder setUseGet(boolean get) {
        this.useGet = get;
        return this;
    }

    @Deprecated
    public ConnectionBuilder setUseHttp(boolean useHttp) {
        this.useHttp = useHttp;
        return this;
    }

    public ConnectionBuilder useOkHttp() {
        this.useOkHttp = true;
        return this;
    }
}
