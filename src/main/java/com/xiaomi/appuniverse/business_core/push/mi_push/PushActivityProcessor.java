/*
 * Resolves a push message's extras to an activity in this app's own package and passes the built
 * intent to a subclass. processMessage first takes an explicit "activity" extra. Otherwise it
 * checks the "page" extra's required keys and maps the page through a static page-to-class table.
 * It then confirms the component is registered, copies every extra onto the intent and calls
 * processIntent. A failure at either step is logged and ends the message without calling
 * processIntent.
 */
package com.xiaomi.appuniverse.business_core.push.mi_push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.push.mi_push.base.PushMessageProcessor;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PushActivityProcessor extends PushMessageProcessor {

    private static final String TAG = "BasePushActivityProcess";

    /**
     * Maps a page name to a fully qualified activity class; it is filled once in the static block
     * and only read afterwards.
     */
    private static Map<String, String> sPageActivityMap = new HashMap<>();
    private static final String PAGE_FEATURED = "featured";
    private static final String PAGE_APP = "app";
    private static final String PAGE_SUBJECT = "subject";
    private static final String PAGE_WEB = "web";
    private static final String PAGE_CATEGORY = "category";
    /**
     * Maps a page name to the extras keys it requires; pages without an entry, such as "featured",
     * need none.
     */
    private static Map<String, List<String>> sPageRequiredParamsMap = new HashMap<>();

    static {
        sPageActivityMap.put(PAGE_FEATURED, "com.xiaomi.appuniverse.business_ui.main.MarketTabActivity");
        sPageActivityMap.put(PAGE_APP, "com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner");
        sPageActivityMap.put(PAGE_WEB, "com.xiaomi.appuniverse.ui.CommonWebActivity");
        sPageActivityMap.put(PAGE_SUBJECT, "com.xiaomi.appuniverse.ui.RecommendationGridListActivity");
        sPageActivityMap.put(PAGE_CATEGORY, "com.xiaomi.appuniverse.ui.CategoryAppActivity");

        List<String> requiredParams = new ArrayList<>();
        requiredParams.add("appId");
        sPageRequiredParamsMap.put(PAGE_APP, requiredParams);

        requiredParams = new ArrayList<>();
        requiredParams.add("url");
        sPageRequiredParamsMap.put(PAGE_WEB, requiredParams);

        requiredParams = new ArrayList<>();
        requiredParams.add("subjectId");
        sPageRequiredParamsMap.put(PAGE_SUBJECT, requiredParams);

        requiredParams = new ArrayList<>();
        requiredParams.add("categoryId");
        sPageRequiredParamsMap.put(PAGE_CATEGORY, requiredParams);
    }

    /**
     * Returns null when the activity is not registered or the PackageManager lookup throws, for
     * example NameNotFoundException for an unknown class. Every extra, routing keys such as "page"
     * included, is copied as a string extra.
     */
    private Intent buildIntent(Map<String, String> params, String activityName) {
        Context context = AppGlobals.getContext();
        ComponentName componentName = new ComponentName(context.getPackageName(), activityName);
        PackageManager manager = context.getPackageManager();
        try {
            if (manager.getActivityInfo(componentName, 0) == null) {
                return null;
            }

            Intent intent = new Intent();
            intent.setComponent(componentName);
            for (String key : params.keySet()) {
                intent.putExtra(key, params.get(key));
            }
            return intent;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns null when the page extras are invalid. It also returns null for a page that passes
     * validation but has no entry in sPageActivityMap, because that lookup yields null.
     */
    private String getActivityForPage(Map<String, String> params) {
        if (!isPageExtrasValid(params)) {
            return null;
        }
        String page = params.get("page");

        String activityName = sPageActivityMap.get(page);
        if (TextUtils.equals(page, PAGE_CATEGORY)) {
            String categoryId = params.get("categoryId");
            // A category push with categoryId "15" opens CategoryTabActivity instead of
            // CategoryAppActivity; any other id keeps the default.
            if (TextUtils.equals(categoryId, String.valueOf(15))) {
                activityName = "com.xiaomi.appuniverse.ui.CategoryTabActivity";
            }
        }
        return activityName;
    }

    private String getActivityName(Map<String, String> params) {
        // An explicit "activity" extra overrides page routing; an empty value falls back to page
        // routing as if the key were absent.
        String activityName = params.containsKey("activity") ? params.get("activity") : null;
        if (TextUtils.isEmpty(activityName)) {
            activityName = getActivityForPage(params);
        }
        return activityName;
    }

    private boolean isPageExtrasValid(Map<String, String> params) {
        String page = params.get("page");
        if (TextUtils.isEmpty(page)) {
            return false;
        }
        List<String> requiredParams = sPageRequiredParamsMap.get(page);
        if (requiredParams != null) {
            // Only key presence counts, so {page=app, appId=""} passes.
            for (String key : requiredParams) {
                if (!params.containsKey(key)) {
                    return false;
                }
            }

        }
        return true;
    }

    @Override
    public void processMessage() {
        // Example: extras {page=web, url=...} resolve to CommonWebActivity, which must then be
        // found by the package manager before processIntent runs.
        String activityName = getActivityName(extras);
        if (TextUtils.isEmpty(activityName)) {
            Log.e(TAG, "no activity found for push: " + msg.getTitle());
            return;
        }

        Intent intent = buildIntent(extras, activityName);
        if (intent == null) {
            Log.e(TAG, "no intent found for activity: " + activityName);
            return;
        }

        processIntent(intent);
    }

    /**
     * Receives an intent whose explicit component is in this app's package and whose extras mirror
     * the push extras.
     */
    protected abstract void processIntent(Intent intent);
}
