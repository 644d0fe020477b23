/*
 * Intercepts WebView resource loads and serves some of them natively. Requests to the icon.local
 * host get a server icon stream. File URLs to package.icon.local get the installed app's icon.
 * Hits on the game-subscribe path record a timestamp. URLs whose shouldNativeInterceptRequest
 * query flag is true are answered by a ProxyBufferStream. Both public overloads funnel into one
 * private method, with the legacy string overload passing no headers, and all other requests fall
 * through to the parent client.
 */
package com.xiaomi.appuniverse.common.network.proxy;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.common.image.LocalAppInfoIconLoader;
import com.xiaomi.appuniverse.common.webview.CommonWebViewClient;
import com.xiaomi.appuniverse.common.webview.IconBufferStream;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.Trace;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.xmsf.account.LoginManager;

import java.util.Map;

@SuppressWarnings("deprecation")
public class ProxyWebViewClient extends CommonWebViewClient {
    private static final String TAG = "ProxyWebViewClient";
    public static final String SERVER_ICON = "icon.local";
    private static final String LOCAL_ICON = "package.icon.local";
    private static final String MIME_TYPE_ICON = "image/webp";
    private static final String MIME_TYPE_HTML = "text/html";

    private boolean isSubscribeGamesRequest(Uri uri) {
        // Matches on scheme and exact path only, so any host serving /apm/gamesubscribe/subscribe
        // counts.
        if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                && "/apm/gamesubscribe/subscribe".equals(uri.getPath())) {
            Log.d(TAG, "subscribe game");
            return true;
        }
        return false;
    }

    private boolean shouldInterceptRequestForProxy(String url) {
        Uri uri = Uri.parse(url);
        if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            // The substring check skips parameter parsing for most URLs. When the flag is present,
            // its value decides, with false as the default.
            if (url.contains("shouldNativeInterceptRequest")) {
                return UriUtils.getBooleanParameter(url, "shouldNativeInterceptRequest", false);
            }
        }
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return shouldInterceptRequest(view, url, null);
    }

    @TargetApi(21)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return shouldInterceptRequest(view, request.getUrl().toString(), request.getRequestHeaders());
    }

    private WebResourceResponse shouldInterceptRequest(final WebView view, String url, Map<String, String> requestHeaders) {
        Trace.beginSection("shouldInterceptRequest: " + TextUtils.lengthLimitedString(url, 100));
        Uri uri = Uri.parse(url);
        if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                && SERVER_ICON.equals(uri.getHost())) {
            String iconName = uri.getPath().substring(1);
            return new WebResourceResponse(MIME_TYPE_ICON, null, new IconBufferStream(iconName));
        }

        if ("file".equals(uri.getScheme()) && LOCAL_ICON.equals(uri.getHost())) {
            String packageName = uri.getPath().substring(1);
            Log.i(TAG, "show " + packageName + " icon for web");
            // The installed app icon drawable is converted to a stream and served with the same
            // image MIME type as server icons.
            return new WebResourceResponse(MIME_TYPE_ICON, null,
                    ImageUtils.drawable2InputStream(LocalAppInfoIconLoader.getInstance().loadIconByPackageName(packageName)));
        }

        // 记录最近一次订阅游戏的时间
        if (isSubscribeGamesRequest(uri)) {
            // elapsedRealtime counts from device boot, so the stored value can be compared only
            // with other readings from the same boot.
            PrefUtils.setLong("last_subscribe_game_time", SystemClock.elapsedRealtime());
        }

        // The proxy stream fetches this URL natively, with the account cookie added, so the WebView
        // does not load it itself.
        if (shouldInterceptRequestForProxy(url)) {
            addHeadersIfNecessary(view, requestHeaders);
            return new WebResourceResponse(MIME_TYPE_HTML, null, new ProxyBufferStream(url, requestHeaders));
        }

        Trace.endSection();

        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Adds a Cookie header of the form "cUserId=<id>; serviceToken=<token>" from the login
     * manager, but only when the request has no Cookie header already, so a page-supplied cookie
     * is kept.
     */
    private void addHeadersIfNecessary(WebView view, Map<String, String> requestHeaders) {
        if (requestHeaders == null) {
            requestHeaders = CollectionUtils.newHashMap();
        }
        // 给请求头添加cUserID以及serviceToken字段
        if (!requestHeaders.containsKey("Cookie")) {
            String userIdCookie = "cUserId" + "=" + LoginManager.getManager().getCUserId();
            String tokenCookie = "serviceToken" + "=" + LoginManager.getManager().getServiceToken();
            String[] cookies = {userIdCookie, tokenCookie};
            String cookie = cookies[0] + "; " + cookies[1];
            requestHeaders.put("Cookie", cookie);
        }
    }
}
