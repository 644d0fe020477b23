/*
 * Performs a GET on a background thread, following redirects by hand up to a limit, and reports
 * the outcome as JSON to a weakly held callback. doInBackground calls requestUrl, which connects
 * and hands the connection to handleResult; on a redirect, handleResult calls requestUrl again
 * with the resolved location, so every hop writes into the same result object. onPostExecute then
 * may send an analytics event and passes the serialized result back with the request's callback
 * name.
 */
package com.xiaomi.appuniverse.common.webview;

import android.net.Uri;
import android.os.AsyncTask;

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.webview.data.RedirectableRequestEntity;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.IOUtils;
import com.xiaomi.appuniverse.util.JSONParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class RedirectableRequestTask extends AsyncTask<Void, Void, RedirectableRequestEntity.Result> {
    private static final String TAG = "RedirectableRequestTask";

    private final RedirectableRequestEntity.Result result;
    private final RedirectableRequestEntity.Request request;
    /**
     * Held weakly so a pending task does not keep its caller alive; if the caller is gone, the
     * result is dropped.
     */
    private final WeakReference<RedirectableTaskCallback> callbackWeakReference;

    public interface RedirectableTaskCallback {
        void onPostExecuteResult(String callback, Object resultJson);
    }

    public RedirectableRequestTask(RedirectableTaskCallback callback, RedirectableRequestEntity.Request request) {
        this.callbackWeakReference = new WeakReference<>(callback);
        this.request = request;

        this.result = new RedirectableRequestEntity.Result();
        // url keeps the original request url, while lastUrl moves to each redirect target and
        // serves as the base for relative locations.
        result.lastUrl = result.url = request.url;
    }

    private HttpURLConnection connect(String url) throws IOException {
        URL urlobj = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) urlobj.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoOutput(false);
        conn.setUseCaches(false);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        if (!CollectionUtils.isEmpty(request.headers)) {
            for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // The connection does not follow redirects itself, so handleResult can count them and stop
        // at non-http targets.
        conn.setInstanceFollowRedirects(false);
        conn.connect();
        return conn;
    }

    private void handleResult(HttpURLConnection conn) throws IOException {
        int statusCode = conn.getResponseCode();
        result.statusCode = statusCode;
        // Read for every response, redirects included, so the content left is from the last hop.
        // For an error status getInputStream throws, so the request ends with statusCode -1.
        if (request.needContent) {
            result.content = readContent(conn, request.contentSizeLimit);
        }
        String logMessage = "response code " + statusCode;
        if (MarketUtils.DEBUG_NETWORK) {
            logMessage += ": " + result.lastUrl;
        }
        if (statusCode != 200 && !Connection.isRedirect(statusCode)) {
            Log.w(TAG, logMessage);
        } else {
            Log.d(TAG, logMessage);
        }
        if (Connection.isRedirect(statusCode)) {
            result.redirectCount++;
            // The count is raised before the check, so with redirectLimit 3 the fourth redirect
            // throws and the request ends as -1.
            if (result.redirectCount > request.redirectLimit) {
                throw new IOException("too many redirects: " + result.redirectCount + " times");
            }

            String redirectUrl = conn.getHeaderField("Location");
            if (redirectUrl == null) {
                throw new IOException("null redirect url");
            }

            Uri uri = Uri.parse(redirectUrl);
            String scheme = uri.getScheme();
            if (!redirectUrl.contains("://")) {
                // a relative location is resolved against the url that was just requested
                Uri base = scheme == null ? Uri.parse(result.lastUrl) : uri;
                if (scheme == null) {
                    scheme = base.getScheme();
                }
                redirectUrl = scheme + "://" + base.getHost() + redirectUrl;
            }
            result.lastUrl = redirectUrl;

            if (!("http".equals(scheme) || "https".equals(scheme))) {
                // not http protocal, e.g. market, intent
                result.content = "redirecting to non-http protocal, finish as success";
                Log.d(TAG, result.content);
                // 1 marks success for a handoff to another scheme, distinct from HTTP codes and
                // the -1 failure value.
                result.statusCode = 1;
                return;
            }
            // The nested call fills the same result and catches its own errors, so this method
            // returns normally after it and the outer connection is then closed.
            requestUrl(redirectUrl);
        }
    }

    /**
     * Throws once the bytes read exceed sizeLimit, checked after each chunk of up to 1024 bytes;
     * with a limit of 1000, a single full read of 1024 bytes already fails. The bytes become a
     * string in the platform default charset.
     */
    private String readContent(HttpURLConnection conn, long sizeLimit) throws IOException {
        InputStream inStream = null;
        ByteArrayOutputStream contentBuffer = null;
        try {
            contentBuffer = new ByteArrayOutputStream();
            inStream = conn.getInputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            int totalLen = 0;
            while ((len = inStream.read(buffer)) != -1) {
                contentBuffer.write(buffer, 0, len);
                totalLen += len;
                if (totalLen > sizeLimit) {
                    throw new IOException("request content exceeds size limit: "
                            + TextUtils.getByteString(sizeLimit));
                }
            }
            return contentBuffer.toString();
        } finally {
            IOUtils.closeQuietly(contentBuffer);
            IOUtils.closeQuietly(inStream);
        }
    }

    /**
     * Any exception from connecting, reading or redirecting sets statusCode -1 and content to the
     * exception text; the shared result is returned in every case.
     */
    public RedirectableRequestEntity.Result requestUrl(String url) {
        HttpURLConnection conn = null;
        try {
            conn = connect(url);
            handleResult(conn);
        } catch (Exception e) {
            Log.e(TAG, "error requesting url " + url + '\n' + e);
            result.statusCode = -1;
            result.content = e.toString();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    @Override
    protected RedirectableRequestEntity.Result doInBackground(Void... params) {
        if (MarketUtils.DEBUG_NETWORK) {
            Log.d(TAG, "request url " + request.url);
        }
        return requestUrl(request.url);
    }

    @Override
    protected void onPostExecute(RedirectableRequestEntity.Result result) {
        RedirectableRequestEntity.TrackParams tp = request.trackParams;
        // Tracking happens only with track data; redirect details are added only when at least one
        // redirect occurred, and the ref value from that data is passed to the event.
        if (tp != null && tp.data != null) {
            AnalyticParams ap = new AnalyticParams().addAll(request.trackParams.data)
                    .addExt("statusCode", String.valueOf(this.result.statusCode))
                    .addExt("url", this.result.url);
            int redirect = this.result.redirectCount;
            if (redirect > 0) {
                ap.addExt("redirectCount", String.valueOf(redirect))
                        .addExt("lastUrl", this.result.lastUrl);
            }
            AnalyticsUtils.trackEvent(tp.actionType, tp.data.get("ref"), ap);
        }
        RedirectableTaskCallback callback = callbackWeakReference.get();
        if (callback != null) {
            // request.callback is passed back unchanged alongside the result converted by
            // JSONParser.
            callback.onPostExecuteResult(request.callback, JSONParser.get().objectToJSON(this.result));
        }
    }
}
