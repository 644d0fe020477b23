/*
 * Reads dark-mode settings from a cloud config entry and applies them to a WebView.
 * asyncAdaptWebviewDarkMode fetches the config on a background task and, only when dark mode is
 * switched on, passes the configured value to the WebView's loadUrl back on the main thread. The
 * WebView is held weakly, so the pending task does not keep it alive.
 */
package com.xiaomi.appuniverse.model;

import android.webkit.WebView;

import com.google.gson.annotations.SerializedName;
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfig;
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfigItem;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.lang.ref.WeakReference;

public class DarkModeConfig extends CloudConfigItem<DarkModeConfig.Config> {

    /**
     * Payload that Gson fills from the darkModeWebCss and openDarkMode keys.
     */
    public class Config {
        @SerializedName("darkModeWebCss")
        public String darkModeWebCss;
        @SerializedName("openDarkMode")
        public Boolean openDarkMode;

        public Config() {
        }
    }

    public String getDarkModeWebCss() {
        if (getConfigs() != null) {
            return getConfigs().darkModeWebCss;
        }
        return null;
    }

    /**
     * Gives false when there is no config, but null when the config lacks openDarkMode, so callers
     * compare with Boolean.TRUE.equals as run() does.
     */
    public Boolean isOpenDarkMode() {
        if (getConfigs() != null) {
            return getConfigs().openDarkMode;
        }
        return false;
    }

    private static class AdaptWebViewDarkTask implements Runnable {
        WeakReference<WebView> webViewWeakRef;

        AdaptWebViewDarkTask(WebView webView) {
            this.webViewWeakRef = new WeakReference<>(webView);
        }

        @Override
        public void run() {
            // The config is fetched synchronously here, on the background task rather than the
            // main thread.
            DarkModeConfig darkModeConfig = CloudConfig.get().getDarkModeConfigSync();
            WebView webView = this.webViewWeakRef.get();
            // The WebView may have been collected by now; in that case, or when dark mode is off
            // or unset, nothing happens.
            if (webView != null && darkModeConfig != null && Boolean.TRUE.equals(darkModeConfig.isOpenDarkMode())) {
                ThreadUtils.runOnMainThread(() -> webView.loadUrl(darkModeConfig.getDarkModeWebCss()));
            }
        }
    }

    public static void asyncAdaptWebviewDarkMode(WebView webView) {
        ThreadUtils.runInAsyncTask(new AdaptWebViewDarkTask(webView));
    }
}
