/*
 * Helpers used when a web page navigates to another URL or app. shouldOverrideUrlLoadingAuto sends
 * trusted targets to a handler from OverrideUrlLoadingFactory and all others to
 * shouldOverrideUrlLoadingUntrusted. That method turns the URL into an implicit browsable intent,
 * turns off auto download, and launches it directly only for trusted landing packages, otherwise
 * after a confirmation dialog. The remaining methods detect redirects, strip query strings, probe
 * for a platform class and send data to page callbacks.
 */
package com.xiaomi.appuniverse.common.webview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.HostLevel;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.UrlCheckUtilsKt;

import miuix.appcompat.app.AlertDialog;

public class WebViewUtils {

    private static final String TAG = "WebViewUtils";

    /**
     * 对要求自动下载的intent，在来源不可信时禁止自动下载
     *
     * @param intent
     * @param url
     * @param safeMode 为 true 时忽略可信域名，总是禁止自动下载
     */
    public static void amendIntentToDisableAutoInstall(Intent intent, String url, boolean safeMode) {
        // Only intents that ask to start a download are changed; all others are left as they are.
        if (!ExtraParser.getBooleanFromIntent(intent, "startDownload", false)) {
            return;
        }

        // The source page's digest is recorded even when that source is allowed to keep auto
        // download.
        intent.putExtra("fromWebViewUrl", UriUtils.getDigest(url));

        // In safe mode both host checks are skipped, so auto download is always turned off.
        if (!safeMode) {
            // Privileged hosts always keep auto download. Trusted hosts keep it only when the
            // client config allows.
            if (UrlCheckUtilsKt.isUrlMatchLevel(url, HostLevel.PRIVILEDGED)) {
                return;
            } else if (
                    ClientConfig.get().allowTrustedHostStartAutoDownload
                            && UrlCheckUtilsKt.isUrlMatchLevel(url, HostLevel.TRUSTED)) {
                return;
            }
        }

        // The flags are written both as query parameters on the data URI, when there is one, and
        // as extras.
        String dataString = intent.getDataString();
        if (!TextUtils.isEmpty(dataString)) {
            Uri intentData = Uri.parse(
                    UriUtils.appendParameter2(
                            UriUtils.appendParameter2(
                                    dataString,
                                    "fromUntrustedHost",
                                    "true",
                                    false),
                            "startDownload",
                            "false",
                            false)
            );
            intent.setData(intentData);
        }
        intent.putExtra("fromUntrustedHost", true);
        intent.putExtra("startDownload", false);
    }

    /**
     * 来源不是特权域名时禁止自动下载
     *
     * @param intent
     * @param url
     */
    public static void amendIntentToDisableAutoInstallIfNotPriviledged(Intent intent, String url) {
        amendIntentToDisableAutoInstall(intent, url, false);
    }

    /**
     * 返回去掉查询参数后的 URL
     * @param url
     * @return
     */
    public static String getBaseUrlFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // Keeps the text before the first question mark, so a/b?x=1 gives a/b and ?x=1 gives an
        // empty string. A bare question mark splits into no parts, and the length check then
        // returns it unchanged.
        return url.split("\\?").length > 0 ? url.split("\\?")[0] : url;
    }

    public static boolean isRedirectRequest(WebView webView, String url) {
        // 优先由参数指定
        String redirectParam = UriUtils.getStringParameter(url, "marketClientControlParam_redirect");
        if(!TextUtils.isEmpty(redirectParam)) {
            return Boolean.parseBoolean(redirectParam);
        }
        WebView.HitTestResult hitTestResult = webView.getHitTestResult();
        // Otherwise, a hit-test result of unknown type counts as a redirect.
        if (hitTestResult != null && hitTestResult.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
            return true;
        }

        return false;
    }

    /**
     * @param packageName 导流目标包名
     */
    public static boolean isTrustedLandingPackage(String packageName) {
        // The app's own package is always trusted; after that the configured set is scanned.
        if (TextUtils.equals(AppGlobals.getPkgName(), packageName)) {
            return true;
        }
        for (String pkg : ClientConfig.get().trustedLandingPackageSet) {
            if (TextUtils.equals(pkg, packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断 miui sdk 是否支持 WebViewClient 类
     */
    public static boolean isWebViewClientSupportedInMiuiSdk() {
        try {
            // True exactly when the class loads. Catching Throwable also turns linkage errors into
            // false.
            Class clazz = Class.forName("miui.webkit.WebViewClient");
            return clazz != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 根据目标URL的领域自动选择处理方式
     *
     * @param webView
     * @param loadUrl 当前正在访问的URL
     * @param overrideUrl 需要重定向的目的URL
     * @return 是否处理了url的重定向
     */
    public static boolean shouldOverrideUrlLoadingAuto(WebView webView, String loadUrl, String overrideUrl) {
        // The host level of the target URL alone decides which path runs; loadUrl is only passed
        // along.
        if (UrlCheckUtilsKt.isUrlMatchLevel(overrideUrl, HostLevel.TRUSTED, false)) {
            return shouldOverrideUrlLoadingTrusted(webView, loadUrl, overrideUrl);
        } else {
            return shouldOverrideUrlLoadingUntrusted(webView, loadUrl, overrideUrl);
        }
    }

    /**
     * @param webView
     * @param loadUrl  当前正在访问的URL
     * @param overrideUrl 需要重定向的目的URL
     * @return 是否处理了url的重定向
     */
    public static boolean shouldOverrideUrlLoadingTrusted(WebView webView, String loadUrl, String overrideUrl) {

        // The factory picks a handler for the target URL, and that handler's answer is returned.
        return OverrideUrlLoadingFactory.of(overrideUrl).handleOverrideUrlLoading(webView, loadUrl, overrideUrl);
    }

    /**
     * 处理来自非信任域名的跳转：可信目标包直接启动，否则弹窗确认，且禁止自动下载
     *
     * @param urlToBeOverride
     */
    public static boolean shouldOverrideUrlLoadingUntrusted(WebView webView, String loadUrl, String urlToBeOverride) {
        Log.i(TAG, "shouldOverrideUrlLoading from untrusted host " + UriUtils.getDigest(loadUrl) + " to " + UriUtils.getDigest(urlToBeOverride));
        final Context context = webView.getContext();
        // Every exit returns true, so the web view never loads the untrusted target itself.
        if (context == null) {
            return true;
        }

        final Intent intent = MarketUtils.parseUrlIntoIntent(urlToBeOverride);
        if (intent == null) {
            return true;
        }

        // The browsable category limits matches to activities that accept links opened from a
        // browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);

        // 清除显式组件和选择器，只允许隐式匹配
        intent.setComponent(null);
        intent.setSelector(null);

        if (intent.getFlags() == 0) {
            // 没有任何标记时才按新任务打开
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Safe mode turns off auto download whatever the host of loadUrl.
        amendIntentToDisableAutoInstall(intent, loadUrl, true);

        // Resolved to learn which package would handle the intent; null means no installed app
        // matches.
        ActivityInfo ai = intent.resolveActivityInfo(AppGlobals.getContext().getPackageManager(), 0);
        if (ai == null) {
            Log.w(TAG, "no app can handle intent, launch canceled");
            return true;
        }
        final String packageName = ai.packageName;
        if (isTrustedLandingPackage(packageName)) {
            Log.i(TAG, "launching app in trusted list: " + packageName);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        } else {
            Log.i(TAG, "need confirm to launch app: " + packageName);

            // The label of the resolving app is put into the confirmation text.
            CharSequence appLabel = ai.applicationInfo.loadLabel(AppGlobals.getPackageManager());
            String message = context.getString(R.string.webview_launch_app_confirm_message, appLabel);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message);
            // The button handler launches the same prepared intent; a failed launch is only
            // logged.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i(TAG, "launch app confirmed: " + packageName);
                            try {
                                context.startActivity(intent);
                            } catch (Exception e) {
                                Log.e(TAG, e);
                            }
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i(TAG, "launch app canceled");
                        }
                    });
            builder.show();
        }
        // True means the navigation was handled here, whether the app was launched, is waiting for
        // confirmation or was dropped.
        return true;
    }

    /**
     * Calls the page's JavaScript function named callback with data as its argument; nothing
     * happens without a web view or a callback name.
     */
    public static void sendDataToJsCallBack(CommonWebView webView, String callback, String data) {
        // A null web view or an empty callback name makes this a no-op.
        if (webView == null || TextUtils.isEmpty(callback)) {
            return;
        }
        webView.callJsFunc(callback, data, null);
    }
}
