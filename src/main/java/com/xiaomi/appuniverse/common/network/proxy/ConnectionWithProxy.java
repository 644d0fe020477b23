/*
 * Wraps a Connection request so its callback gets at most one response: the live result or a
 * cached body from an earlier success. When caching applies, scheduleTimerTask starts a timer
 * that, after the proxy timeout, delivers a non-empty cached body if the request has not answered
 * yet. requestString cancels that timer, then delivers the live result, or the cached one on
 * failure, and refreshes the cache on success. The mHasSendCallback flag, read and set under this
 * object's monitor, decides which path delivers.
 */
package com.xiaomi.appuniverse.common.network.proxy;

import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.model.CachedConnection;
import com.xiaomi.appuniverse.model.CachedKey;
import com.xiaomi.appuniverse.model.LruCached;
import com.xiaomi.appuniverse.model.ResultCallback;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;

import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionWithProxy extends Connection {
    public static final String TAG = "ConnectionWithProxy";
    private static final int DEFAULT_PROXY_TIME_OUT = 2000;
    /**
     * requestString sends the analytics event only when this has been set through setNeedReport.
     */
    private volatile boolean mNeedReport = false;
    private ProxyParams mProxyParams;
    private Timer mProxyTimer;
    /**
     * Set by whichever of the timer task or requestString delivers first; read and written only
     * under the monitor of this.
     */
    private boolean mHasSendCallback;
    private ResultCallback<ProxyResponse> mResultCallback;

    /**
     * 代理参数
     */
    public static class ProxyParams {

        /**
         * 代理参数名
         */
        public LinkedHashMap digestParam;
        /**
         * 是否缓存
         */
        public boolean needLruCache;
        /**
         * 超时时间
         */
        public int proxyTimeout;

        private LinkedHashMap<String, String> getDigestParams() {
            return digestParam;
        }

        public void setDigestParams(LinkedHashMap<String, String> digestParams) {
            this.digestParam = digestParams;
        }

        private long getProxyTimeout() {
            // Non-positive timeouts fall back to DEFAULT_PROXY_TIME_OUT, so 0 gives 2000 ms and
            // 500 gives 500 ms.
            return proxyTimeout > 0 ? proxyTimeout : DEFAULT_PROXY_TIME_OUT;
        }

        private boolean needLruCache() {
            // Caching needs both the flag and at least one digest param.
            return needLruCache && !CollectionUtils.isEmpty(digestParam);
        }
    }

    /**
     * An inner class so it can extend Connection's Response. fromLruCache and lastRequestTime tell
     * the callback whether the body came from cache and the cache entry's request time.
     */
    public class ProxyResponse extends Response {

        private boolean fromLruCache;

        private long lastRequestTime;

        public ProxyResponse(NetworkError error, String stringBody) {
            this(error, stringBody, false, 0);
        }

        public ProxyResponse(NetworkError error, String stringBody, boolean fromLruCache, long lastRequestTime) {
            super(error, stringBody);
            this.fromLruCache = fromLruCache;
            this.lastRequestTime = lastRequestTime;
        }

        public boolean isFromLruCache() {
            return fromLruCache;
        }

        public long getLastRequestTime() {
            return lastRequestTime;
        }
    }

    public ConnectionWithProxy(String baseUrl, ProxyParams params) {
        super(baseUrl);
        mProxyParams = params;
    }

    private void cancelProxyTimer() {
        if (mProxyTimer != null) {
            mProxyTimer.cancel();
            mProxyTimer = null;
        }
    }

    private ProxyResponse getCachedResponse() {
        // With no cache entry the response has a null body and request time 0; the error of a
        // cached response is null.
        LruCached cache = (LruCached) CachedConnection.INSTANCE.getCached(CachedKey.PROXY, this);
        String responseString = cache != null ? cache.getResponse() : null;
        long lastRequestTime = cache != null ? cache.getRequestTime() : 0;
        return new ProxyResponse(null, responseString, true, lastRequestTime);
    }

    private void initProxyTimer() {
        // Creates a timer only while none is held; the task runs once after the proxy timeout.
        if (mProxyTimer == null) {
            mProxyTimer = new Timer("Timer-Proxy");
            mProxyTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (ConnectionWithProxy.this) {
                        if (!mHasSendCallback) {
                            ProxyResponse response = getCachedResponse();
                            // An empty cache is not delivered, which leaves delivery to
                            // requestString.
                            if (!TextUtils.isEmpty(response.getResponseAsString())) {
                                sendResponseToCallback(response);
                                mHasSendCallback = true;
                            }
                        }
                    }
                }
            }, mProxyParams.getProxyTimeout());
        }
    }

    private void recordProxyRequest(boolean isSuccessful, long cost) {
        AnalyticParams analyticsParams = AnalyticParams.commonParams();
        analyticsParams.addExt("digestParams", mProxyParams.getDigestParams());
        if (isSuccessful) {
            analyticsParams.addExt("lruCacheUpdated", true);
        } else {
            analyticsParams.addExt("lruCacheUpdated", false);
            analyticsParams.addExt("errorMessage", getErrorMessage());
        }
        analyticsParams.addExt("requestCostTime", cost);
        AnalyticsUtils.trackEvent("REQUEST", "proxyRequest", analyticsParams);
    }

    private void saveCachedResponse() {
        CachedConnection.INSTANCE.saveCached(CachedKey.PROXY, this);
    }

    private void sendResponseToCallback(ProxyResponse proxyResponse) {
        if (mResultCallback != null) {
            mResultCallback.onResult(proxyResponse);
        }
    }

    public LinkedHashMap<String, String> getDigestParams() {
        return mProxyParams.getDigestParams();
    }

    public boolean needLruCache() {
        return mProxyParams.needLruCache();
    }

    @Override
    public NetworkError requestString() {
        long startTime = SystemClock.uptimeMillis();
        NetworkError error = super.requestString();
        long cost = SystemClock.uptimeMillis() - startTime;
        Log.d(TAG, "requestJSON, digest: " + mProxyParams.getDigestParams() + ", cost time: " + cost);
        // The timer is stopped before the lock is taken; a timer run that has already started is
        // settled by the flag check under the lock.
        cancelProxyTimer();
        synchronized (this) {
            if (!mHasSendCallback) {
                // A failure with caching enabled sends the cached response even if it is empty;
                // otherwise the live error and body go out.
                if ((error != NetworkError.OK) && needLruCache()) { // 请求失败，如果有缓存，就返回缓存结果
                    sendResponseToCallback(getCachedResponse());
                } else {
                    sendResponseToCallback(new ProxyResponse(error, getStringResponse()));
                }
                mHasSendCallback = true;
            }
            // The cache is refreshed after every successful request, even when the timer has
            // already delivered the older cached body.
            if ((error == NetworkError.OK) && needLruCache()) {
                saveCachedResponse();
            }
            if (mNeedReport) {
                recordProxyRequest((error == NetworkError.OK), cost);
            }
            return error;
        }
    }

    public void scheduleTimerTask() {
        // Meant to be called before or while requestString runs; after requestString has
        // delivered, the timer finds mHasSendCallback true and sends nothing.
        if (needLruCache()) {
            initProxyTimer();
        }
    }

    public void setNeedReport(boolean need) {
        mNeedReport = need;
    }

    public void setResultCallback(ResultCallback<ProxyResponse> callback) {
        mResultCallback = callback;
    }
}
