/*
 * Script-facing bridge to the hybrid host client. Each bridge method first calls ensureInit, so
 * MinaClient is initialized once before use. Availability checks ask the package manager about the
 * hybrid host package, and a failed lookup is logged and treated as false. The version queries
 * return -1 when the host cannot be used. startHybridApp takes a JSON string and unpacks it into
 * the client's launch call.
 */
package com.xiaomi.appuniverse.common.webview;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import com.miui.hybrid.host.MinaClient;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;

import org.json.JSONObject;

public class MinaInterface {
    private static final String TAG = "MinaInterface";

    private static final String KEY_PACKAGE_NAME = "packageName";
    private static final String KEY_PAGE_NAME = "pageName";
    private static final String KEY_EXTRAS = "extras";

    private static final String HYBRD_PACKAGE = "com.miui.hybrid";
    /**
     * Static, so it is shared by all instances and guarded by ensureInit's class lock.
     */
    private static boolean sMinaInited;

    /**
     * Synchronized so concurrent script calls initialize at most once. The flag is set only after
     * MinaClient.init returns, so a call that throws is retried on the next one.
     */
    public static synchronized void ensureInit() {
        if (sMinaInited) {
            return;
        }

        MinaClient.init(AppGlobals.getContext());
        sMinaInited = true;
    }

    private boolean isInstalled() {
        try {
            // getApplicationInfo throws when the package is absent, which lands in the catch and
            // yields false.
            ApplicationInfo versionInfo = AppGlobals.getContext().getPackageManager().getApplicationInfo(HYBRD_PACKAGE, 0);
            return versionInfo != null;
        } catch (Exception ex) {
            Log.w(TAG, ex.toString());
        }

        return false;
    }

    private boolean isDisabled() {
        try {
            // This call throws for an absent package, so isDisabled reports false; getApiLevel
            // therefore does not return -1 just because the host is missing.
            int state = AppGlobals.getContext().getPackageManager().getApplicationEnabledSetting(HYBRD_PACKAGE);
            return state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        } catch (Exception ex) {
            Log.w(TAG, ex.toString());
        }

        return false;
    }

    /**
     * @return -1: not support mina
     */
    @JavascriptInterface
    public int getApiLevel() {
        ensureInit();

        if (isDisabled()) {
            return -1;
        }

        return MinaClient.getPlatformVersion();
    }

    /**
     * @return -1: not support mina
     */
    @JavascriptInterface
    public int getVersionCode() {
        ensureInit();

        // The package must be both present and enabled before LocalAppManager is asked; a missing
        // entry there also yields -1.
        if (isInstalled() && !isDisabled()) {
            LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(HYBRD_PACKAGE, true);
            return localAppInfo != null ? localAppInfo.versionCode : -1;
        }

        return -1;
    }

    @Deprecated
    @JavascriptInterface
    public void startMina(String packageName, String pageName) {
        ensureInit();
        MinaClient.startMina(packageName, pageName);
    }

    /**
     * @param data JSON
     *             {
     *             "packageName":String,
     *             "pageName":String,
     *             "extras":{Object}
     *             }
     */
    @JavascriptInterface
    public void startHybridApp(String data) {
        ensureInit();

        try {
            JSONObject jsonObject = new JSONObject(data);
            // packageName is mandatory: getString throws when it is absent, and the launch is
            // skipped with a log. A missing pageName becomes an empty string, and missing extras
            // pass null to json2Map.
            MinaClient.startHybridApp(jsonObject.getString(KEY_PACKAGE_NAME),
                    jsonObject.optString(KEY_PAGE_NAME),
                    null,
                    CollectionUtils.json2Map(jsonObject.optJSONObject(KEY_EXTRAS)));
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @JavascriptInterface
    public void onMinaWindowShow(String pkg, String... pages) {
        ensureInit();
        MinaClient.onMinaWindowShow(pkg, pages);
    }
}
