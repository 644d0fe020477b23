/*
 * Fetches a proxied request natively and exposes the result as the inherited buffered stream that
 * a WebView reads. The constructor starts the fetch at once. Control parameters are read from the
 * URL query and stripped from the forwarded parameters. A proxy connection is built and its
 * callback registered, and then the request runs on a background executor. The callback decorates
 * the JSON response with size, cost and cache fields, fills mBuffered and signals completion, with
 * sampled analytics sent when the request was picked for reporting.
 */
package com.xiaomi.appuniverse.common.network.proxy;

import android.os.SystemClock;

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.retrofit.NetworkManager;
import com.xiaomi.appuniverse.common.webview.WebResourceInputStream;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.ResultCallback;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadExecutors;
import com.xiaomi.appuniverse.util.Trace;
import com.xiaomi.appuniverse.util.UriUtils;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ProxyBufferStream extends WebResourceInputStream {
    private static final String TAG = "ProxyBufferStream";

    /**
     * Headers from the WebView request, passed unchanged into the proxy request; may be null when
     * the caller had none.
     */
    private Map<String, String> mRequestHeaders;
    /**
     * Stays null unless needLruCache is true and the digestParams query value parses to a JSON
     * object with at least one key; while null, recordProxyRequest sends nothing.
     */
    private LinkedHashMap<String, String> digestParams = null;
    private String mUrl;
    /**
     * Wall-clock start of the request, reported as currRequestTime for cache hits.
     */
    private long mCurrRequestTime;
    /**
     * Holds the elapsedRealtime start mark, not a duration; the callback subtracts it from the
     * current time to get requestCostTime.
     */
    private long mRequestCostTime;

    public ProxyBufferStream(String url, Map<String, String> requestHeaders) {
        mUrl = url;
        mRequestHeaders = requestHeaders;
        // The fetch starts from the constructor, so creating an instance already queues network
        // work.
        startFetchResource();
    }

    /**
     * Parses a JSON object held in one query parameter into an ordered map of string values,
     * keeping the key order of the JSON iterator. Returns null for a missing or empty value or for
     * an object with no keys. If a JSONException is raised partway through, the keys read so far
     * are still returned.
     */
    private LinkedHashMap<String, String> getDigestParams(String url,
                String string) {

        String digestParamsString = UriUtils.getStringParameter(url, string);
        LinkedHashMap<String, String> params = null;
        if (!TextUtils.isEmpty(digestParamsString)) {
            try {
                JSONObject jsonObject = new JSONObject(digestParamsString);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (params == null) {
                        params = new LinkedHashMap<>();
                    }
                    params.put(key, jsonObject.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return params;
    }

    /**
     * Lists the control parameters this class interprets itself, so they are not forwarded to the
     * server as request parameters.
     */
    private HashSet<String> getExtraParams() {
        HashSet<String> extraParams = new HashSet<String>(8);
        extraParams.add("get");
        extraParams.add( "params");
        extraParams.add("isRetry");
        extraParams.add("shouldNativeInterceptRequest");
        extraParams.add("proxyTimeout");
        extraParams.add("needLruCache");
        extraParams.add("digestParams");
        extraParams.add("connectTimeout");
        return extraParams;
    }

    /**
     * Sends one proxyRequest analytics event. The lastRequestTime and currRequestTime fields are
     * added only for LRU cache hits, so the two times can be compared.
     */
    private void recordProxyRequest(boolean fromLruCache, long lastRequestTime) {
        if (digestParams != null) {
            AnalyticParams params = AnalyticParams.commonParams();
            params.addExt("digestParams", digestParams);
            params.addExt("fromLruCache", fromLruCache);
            if (fromLruCache) {
                params.addExt("lastRequestTime", lastRequestTime);
                params.addExt("currRequestTime", mCurrRequestTime);
            }
            AnalyticsUtils.trackEvent("REQUEST", "proxyRequest", params);
        }
    }

    private void removeExtraParams(HashMap<String, String> requestParams) {
        HashSet<String> extraParams = getExtraParams();

        // Uses the iterator's remove so entries can be dropped while walking the map without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, String>> parameterIterator = requestParams.entrySet().iterator();
        while (parameterIterator.hasNext()) {
            Map.Entry<String, String> entry = parameterIterator.next();
            String key = entry.getKey();
            if (extraParams.contains(key)) {
                parameterIterator.remove();
            }
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "deprecation"})
    public void startFetchResource() {
        Trace.beginSection("ProxyBufferStream.startFetchResource");
        UriUtils.UriParameterFetcher fetcher = UriUtils.getParameterFetcher(mUrl);
        // Defaults apply when a parameter is absent: GET, no retry, proxyTimeout 0, LRU cache on,
        // and the connect timeout from NetworkManager.
        boolean useGet = fetcher.getBoolean("get", true);
        boolean isRetry = fetcher.getBoolean("isRetry", false);
        int proxyTimeout = fetcher.getInt("proxyTimeout", 0);
        boolean needLruCache = fetcher.getBoolean("needLruCache", true);
        int timeout = fetcher.getInt("connectTimeout", (int) NetworkManager.getConnectionTimeout());

        Trace.beginSection("getParameter-parseParameters");
        HashMap<String, String> requestParams = (HashMap<String, String>) UriUtils.parseParameters(mUrl);
        Trace.endSection();

        if (requestParams != null) {
            // This runs after the flags above are read, so the control keys still influence the
            // request but are not sent as parameters.
            removeExtraParams(requestParams);
        }

        if (needLruCache) {
            digestParams = getDigestParams(mUrl, "digestParams");
        }

        Log.d(TAG, "startProxyRequest, digestParams: " + digestParams
                + ", requestHeaders: " + mRequestHeaders
                + ", useGet: " + useGet
                + ", isRetry: " + isRetry
                + ", proxyTimeout: " + proxyTimeout
                + ", needLruCache: " + needLruCache
                + ", requestParams: " + requestParams);

        String url = mUrl;
        int qPos = url.indexOf('?');
        if (qPos > 0) {
            url = url.substring(0, qPos + 1);
        }

        final ConnectionBuilder.ProxyRequest request = new ConnectionBuilder.ProxyRequest()
                .setIsRetry(isRetry)
                .setRequestParams(requestParams)
                .setProxyTimeout(proxyTimeout)
                .setNeedLruCache(needLruCache)
                .setDigestParams(digestParams)
                .setRequestHeaders(mRequestHeaders);
        Random random = new Random();
        // Sampling for analytics: with proxyReportSampleRatio 10, draws 0 through 10 pass, which
        // is 11 out of every 1000 requests.
        boolean needReport = random.nextInt(1000) <= ClientConfig.get().proxyReportSampleRatio;
        final ConnectionWithProxy conn = (ConnectionWithProxy) ConnectionBuilder.newSimpleBuilder(url)
                .setUseGet(useGet)
                .setConnectTimeout(timeout)
                .newProxyConnection(request);
        conn.setResultCallback(new ResultCallback<ConnectionWithProxy.ProxyResponse>() {
            @Override
            public void onResult(ConnectionWithProxy.ProxyResponse response) {
                if (response == null) {
                    return;
                }
                try {
                    JSONObject responseJson = null;
                    // A null errorCode is treated the same as OK; the response is parsed as JSON
                    // only in those cases.
                    if (response.errorCode == null || response.errorCode == Connection.NetworkError.OK) {
                        responseJson = response.getResponseAsJSON();
                    }
                    if (responseJson != null) {
                        String responseAsString = response.getResponseAsString();
                        if (responseAsString != null) {
                            // requestSize is the response length scaled by the configured
                            // compression factor; for example, 3000 characters with factor 3 gives
                            // 1000.0.
                            responseJson.put("requestSize", (float) responseAsString.length() / ClientConfig.get().gZipCompressionTimes);
                            responseJson.put("requestCostTime", SystemClock.elapsedRealtime() - mRequestCostTime);
                            responseJson.put("requestIsCache", response.isFromLruCache());
                            // mBuffered is assigned only when the response is usable JSON;
                            // otherwise it is left as it was.
                            mBuffered = new ByteArrayInputStream(responseJson.toString().getBytes());
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                } finally {
                    if (needReport) {
                        recordProxyRequest(response.isFromLruCache(), response.getLastRequestTime());
                    }
                    // This runs in finally, so readers are released for any non-null response,
                    // even when parsing or decorating fails.
                    notifyFetchFinish();
                }
            }
        });
        conn.setNeedReport(needReport);
        conn.scheduleTimerTask();

        // Both start marks are set before the request is queued, so the callback never reads them
        // unset.
        mRequestCostTime = SystemClock.elapsedRealtime();
        mCurrRequestTime = System.currentTimeMillis();
        ThreadExecutors.EXECUTOR_PROXY_BUFFER.execute(new Runnable() {
            @Override
            public void run() {
                conn.requestString();
            }
        });

        Trace.endSection();
    }
}
