/*
 * Base for download request builders: it holds the RequestCallback that supplies every request
 * detail and picks a concrete builder by download type. It also assembles the HTTP headers that
 * both builders attach. Subclasses implement buildRequest and enqueue, and enqueue returns a
 * RequestResult holding the download id, engine type and file path.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.request;

import android.net.Uri;

import com.xiaomi.appuniverse.util.InetAddressUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UriUtils;

import java.util.HashMap;

public abstract class RequestBuilder {
    public static final String FILE_DOMAIN_NAME = "file.market.example";

    protected RequestCallback callback;

    protected RequestBuilder(RequestCallback callback) {
        this.callback = callback;
    }

    /**
     * Type 1 selects SelfRequestBuilder, and any other value, including 0 or a negative number,
     * selects MiuiRequestBuilder.
     */
    public static RequestBuilder create(RequestCallback callback, int downloadType) {
        return downloadType != 1 ? new MiuiRequestBuilder(callback) : new SelfRequestBuilder(callback);
    }

    public static class RequestResult {
        private int downloadEngineType;
        private long downloadId;
        private String downloadPath;

        public RequestResult(long downloadId, int downloadEngineType, String downloadPath) {
            this.downloadId = downloadId;
            this.downloadEngineType = downloadEngineType;
            this.downloadPath = downloadPath;
        }

        public int getDownloadEngineType() {
            return this.downloadEngineType;
        }

        public long getDownloadId() {
            return this.downloadId;
        }

        public String getDownloadPath() {
            return this.downloadPath;
        }
    }

    public abstract RequestCompat buildRequest();

    public abstract RequestResult enqueue();

    protected HashMap<String, String> getRequestHeaders() {
        String host;
        String originalHost;
        HashMap<String, String> headers = new HashMap<>();
        if (InetAddressUtils.isIpAddress(Uri.parse(this.callback.getDownloadUrl()).getHost())) {
            String originalUrl = this.callback.getOriginalUrl();
            if (!TextUtils.isEmpty(originalUrl)) {
                originalHost = UriUtils.getHost(originalUrl);
            } else {
                originalHost = null;
            }
            if (TextUtils.isEmpty(originalHost)) {
                host = "file.market.example";
            } else {
                host = originalHost;
            }
            headers.put("Host", host);
        }
        // getUserAgent must not return null because toString is called on it, while ref is stored
        // as returned, even if null, which HashMap permits.
        headers.put("User-Agent", this.callback.getUserAgent().toString());
        headers.put("ref", this.callback.getDownloadRef());
        return headers;
    }
}
