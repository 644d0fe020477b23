/*
 * Reads typed values out of an incoming Intent and folds them into Bundles or maps for later
 * screens, looking first in the query string of its data URI and then in its extras. Most readers
 * go through getStringFromIntent, which turns an absent, empty or unreadable value into a fallback
 * string. The int, long and boolean readers then parse that string and fall back to their
 * defaults. The Uri readers only consult hierarchical URIs and treat an empty parameter like a
 * missing one. parseOpenAndDownloadIntent and parseSearchIntent gather many of these reads into
 * one Bundle with fixed key names.
 */
package com.xiaomi.appuniverse.util;

import android.content.Intent;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;

import com.xiaomi.appuniverse.model.SearchQuery;

import java.util.HashMap;
import java.util.Map;

public class ExtraParser {
    private static final String TAG = "ExtraParser";

    /**
     * Returns "" rather than null when neither the URI query nor the extras carry a non-empty
     * value.
     */
    public static String getApkChannelFromIntent(Intent intent) {
        return getStringFromIntent(intent, "ext_apkChannel");
    }

    /**
     * The default is turned into its text form and passed on as the fallback, so a missing key
     * hands "true" or "false" to TextUtils.isTrue. A value that is present reaches
     * TextUtils.isTrue unchanged.
     */
    public static boolean getBooleanFromIntent(Intent intent, String key, boolean defaultValue) {
        return TextUtils.isTrue(getStringFromIntent(intent, key, "" + defaultValue));
    }

    /**
     * A null URI, an opaque (non-hierarchical) URI or an empty parameter gives the default.
     * Otherwise Boolean.parseBoolean returns true only for "true" in any letter case, so "1" or
     * "yes" give false rather than the default.
     */
    public static boolean getBooleanFromUri(Uri uri, String key, boolean defaultValue) {
        String queryParameter;
        if (!(uri == null || !uri.isHierarchical() || TextUtils.isEmpty(queryParameter = uri.getQueryParameter(key)))) {
            try {
                return Boolean.parseBoolean(queryParameter);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return defaultValue;
    }

    /**
     * Reads the "ext_norec" key, which parseOpenAndDownloadIntent stores under the different key
     * "cannot_switch2_rec".
     */
    public static boolean getCannotSwitch2Rec(Intent intent) {
        return getBooleanFromIntent(intent, "ext_norec", false);
    }

    /**
     * The intent must be non-null and extras are not read. Each distinct query name is put once,
     * and getQueryParameter gives the first value of a repeated name, so ?a=1&a=2 maps a to "1".
     */
    public static HashMap<String, String> getDataFromIntent(Intent intent) {
        HashMap<String, String> params = CollectionUtils.newHashMap();
        Uri data = intent.getData();
        if (!(data == null || !data.isHierarchical())) {
            for (String key : data.getQueryParameterNames()) {
                params.put(key, data.getQueryParameter(key));
            }
        }
        return params;
    }

    // Falls back from appClientId to dmCode; without either, unsigned requests use the "id" parameter.
    public static String getDmCodeFromIntent(Intent intent, String defaultValue) {
        String dmCode = getStringFromIntent(intent, "appClientId");
        if (TextUtils.isEmpty(dmCode)) {
            dmCode = getStringFromIntent(intent, "dmCode");
            if (TextUtils.isEmpty(dmCode)) {
                // The defaultValue is returned only when a non-empty sign is present; otherwise
                // the id lookup's result is returned, which is "" when id is absent too.
                dmCode = TextUtils.isEmpty(getStringFromIntent(intent, "sign")) ? getStringFromIntent(intent, "id") : defaultValue;
            }
        }
        return dmCode;
    }

    /**
     * Query parameters go in first and the extras are copied over them, so a key present in both
     * keeps the extra's value and the extra's type.
     */
    public static Bundle getExtrasFromIntent(Intent intent) {
        Bundle bundle = new Bundle();
        Uri data = intent.getData();
        if (!(data == null || !data.isHierarchical())) {
            for (String key : data.getQueryParameterNames()) {
                bundle.putString(key, data.getQueryParameter(key));
            }
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            bundle.putAll(extras);
        }
        return bundle;
    }

    /**
     * A missing key falls back to the default's own text, which parses back to the default. A
     * non-numeric or out-of-range value such as "abc" or "3000000000" throws
     * NumberFormatException, which is logged and answered with the default.
     */
    public static int getIntFromIntent(Intent intent, String key, int defaultValue) {
        try {
            String value = getStringFromIntent(intent, key, "" + defaultValue);
            return Integer.parseInt(value);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
            return defaultValue;
        }
    }

    /**
     * Like getBooleanFromUri, a null URI, an opaque URI or an empty parameter gives the default,
     * and a parse failure is logged and also gives the default.
     */
    public static int getIntFromUri(Uri uri, String key, int defaultValue) {
        String queryParameter;
        if (!(uri == null || !uri.isHierarchical() || TextUtils.isEmpty(queryParameter = uri.getQueryParameter(key)))) {
            try {
                return Integer.parseInt(queryParameter);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return defaultValue;
    }

    /**
     * Same scheme as getIntFromIntent, over the long range.
     */
    public static long getLongFromIntent(Intent intent, String key, long defaultValue) {
        try {
            String value = getStringFromIntent(intent, key, "" + defaultValue);
            return Long.parseLong(value);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
            return defaultValue;
        }
    }

    public static long getLongFromUri(Uri uri, String key, long defaultValue) {
        String queryParameter;
        if (!(uri == null || !uri.isHierarchical() || TextUtils.isEmpty(queryParameter = uri.getQueryParameter(key)))) {
            try {
                return Long.parseLong(queryParameter);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return defaultValue;
    }

    /**
     * Tries packageName, then id, then q, each through getStringFromIntent, so every step checks
     * the URI query before the extras. The result is "" when all three are empty.
     */
    public static String getPackageNameFromIntent(Intent intent) {
        String packageName = getStringFromIntent(intent, "packageName");
        if (TextUtils.isEmpty(packageName)) {
            packageName = getStringFromIntent(intent, "id");
        }
        return TextUtils.isEmpty(packageName) ? getStringFromIntent(intent, "q") : packageName;
    }

    /**
     * Names are matched by case-sensitive startsWith, and parameters with an empty value are left
     * out. A null or opaque URI gives an empty map.
     */
    public static Map<String, String> getParamsWithPrefix(Uri uri, String prefix) {
        Map<String, String> params = CollectionUtils.newHashMap();
        if (!(uri == null || !uri.isHierarchical())) {
            for (String name : uri.getQueryParameterNames()) {
                if (name.startsWith(prefix)) {
                    String queryParameter = uri.getQueryParameter(name);
                    if (!TextUtils.isEmpty(queryParameter)) {
                        params.put(name, queryParameter);
                    }
                }
            }
        }
        return params;
    }

    /**
     * Extras are read first and URI parameters are put over them, so on a clash the URI value
     * wins, the opposite of getExtrasFromIntent. Null extras and a null data URI are handled by
     * the two overloads.
     */
    public static Map<String, String> getParamsWithPrefix(Intent intent, String prefix) {
        Map<String, String> paramsWithPrefix = getParamsWithPrefix(intent.getExtras(), prefix);
        paramsWithPrefix.putAll(getParamsWithPrefix(intent.getData(), prefix));
        return paramsWithPrefix;
    }

    /**
     * Non-string extras are kept through toString(), so an Integer 5 becomes "5"; null values are
     * skipped.
     */
    public static Map<String, String> getParamsWithPrefix(Bundle extras, String prefix) {
        Map<String, String> params = CollectionUtils.newHashMap();
        if (extras == null) {
            return params;
        }
        for (String key : extras.keySet()) {
            if (key.startsWith(prefix)) {
                Object value = extras.get(key);
                if (value != null) {
                    params.put(key, value.toString());
                }
            }
        }
        return params;
    }

    /**
     * The URI query parameter wins, and the extras are read only when it is null or empty. Only
     * the first default counts, and with none the fallback is "". Example: data ?id= with an extra
     * id=42 gives "42".
     */
    public static String getStringFromIntent(Intent intent, String key, String... defaultValues) {
        String value;
        Uri data = intent.getData();
        if (data == null || !data.isHierarchical()) {
            value = null;
        } else {
            value = data.getQueryParameter(key);
        }
        try {
            if (TextUtils.isEmpty(value)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Object extra = extras.get(key);
                    if (extra != null) {
                        value = String.valueOf(extra);
                    }
                }
            }
        } catch (BadParcelableException e) {
            Log.e(TAG, e.getMessage());
        }
        String fallback = defaultValues.length > 0 ? defaultValues[0] : "";
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return fallback;
    }

    /**
     * Unlike getStringFromIntent this reads only the URI. A null or opaque URI gives "" even when
     * a default is passed; for a hierarchical URI an empty or missing parameter gives the first
     * default or "".
     */
    public static String getStringFromUri(Uri uri, String key, String... defaultValues) {
        String result = "";
        if (!(uri == null || !uri.isHierarchical())) {
            String queryParameter = uri.getQueryParameter(key);
            if (TextUtils.isEmpty(queryParameter)) {
                if (defaultValues.length > 0) {
                    result = defaultValues[0];
                }
                queryParameter = result;
            }
            result = queryParameter;
        }
        return result;
    }

    /**
     * Uses the same URI-then-extras lookup as getStringFromIntent, so a key counts as present only
     * with a non-empty value: ?k= with no extra gives false.
     */
    public static boolean isKeyExistInIntent(Intent intent, String key) {
        String value = null;
        Uri data = intent.getData();
        if (data != null && data.isHierarchical()) {
            value = data.getQueryParameter(key);
        }
        if (TextUtils.isEmpty(value)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Object extra = extras.get(key);
                if (extra != null) {
                    value = String.valueOf(extra);
                }
            }
        }
        return !TextUtils.isEmpty(value);
    }


    /**
     * True only for a non-null intent whose flags include FLAG_ACTIVITY_NEW_TASK.
     */
    public static boolean isNewTaskIntent(Intent intent) {
        if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
            return false;
        }
        return true;
    }

    /**
     * A null intent gives an empty Bundle. Otherwise every key below is always written: strings
     * are "" when absent, booleans default to false and overlayPosition to 1.
     */
    public static Bundle parseOpenAndDownloadIntent(Intent intent) {
        Bundle bundle = new Bundle();
        if (intent == null) {
            return bundle;
        }
        String appId = getStringFromIntent(intent, "appId");
        String packageName = getStringFromIntent(intent, "packageName");
        boolean startDownload = getBooleanFromIntent(intent, "startDownload", false);
        String senderPackageName = getStringFromIntent(intent, "senderPackageName");
        String apkPath = getStringFromIntent(intent, "apkPath");
        String appClientId = getStringFromIntent(intent, "appClientId");
        String appSignature = getStringFromIntent(intent, "appSignature");
        String nonce = getStringFromIntent(intent, "nonce");
        String pageTag = getStringFromIntent(intent, "pageTag");
        boolean finishWhenDownload = getBooleanFromIntent(intent, "finishWhenDownload", false);
        boolean finishWhenOpen = getBooleanFromIntent(intent, "finishWhenOpen", false);
        boolean showCta = getBooleanFromIntent(intent, "show_cta", false);
        String marketType = getStringFromIntent(intent, "marketType");
        String overlayStyle = getStringFromIntent(intent, "overlayStyle");
        int overlayPosition = getIntFromIntent(intent, "overlayPosition", 1);
        boolean startActivityWhenLocked = getBooleanFromIntent(intent, "StartActivityWhenLocked", false);
        boolean finishWhenInstalled = getBooleanFromIntent(intent, "finishWhenInstalled", false);
        boolean keepScreenOn = getBooleanFromIntent(intent, "keepScreenOn", false);
        boolean launchWhenInstalled = getBooleanFromIntent(intent, "launchWhenInstalled", false);
        boolean downloadImmediately = getBooleanFromIntent(intent, "downloadImmediately", false);
        boolean cannotSwitch2Rec = getCannotSwitch2Rec(intent);
        boolean useCache = getBooleanFromIntent(intent, "ext_useCache", false);
        String referrer = getStringFromIntent(intent, "referrer");
        boolean forceShowSmallApk = getBooleanFromIntent(intent, "forceShowSmallApk", false);
        boolean cancelOutside = getBooleanFromIntent(intent, "cancelOutside", false);
        String sourcePackageChain = getStringFromIntent(intent, "sourcePackageChain");
        Uri data = intent.getData();
        if (data != null && data.isHierarchical()) {
            if (TextUtils.isEmpty(packageName)) {
                packageName = data.getQueryParameter("id");
            }
            if (TextUtils.isEmpty(packageName)) {
                packageName = data.getQueryParameter("q");
            }
            if (TextUtils.isEmpty(appId) && TextUtils.isEmpty(packageName)) {
                appId = data.getLastPathSegment();
            }
        }
        bundle.putString("senderPackageName", senderPackageName);
        bundle.putString("appId", appId);
        bundle.putString("packageName", packageName);
        bundle.putBoolean("startDownload", startDownload);
        bundle.putString("apkPath", apkPath);
        bundle.putString("appClientId", appClientId);
        bundle.putString("appSignature", appSignature);
        bundle.putString("nonce", nonce);
        bundle.putBoolean("finishWhenDownload", finishWhenDownload);
        bundle.putBoolean("finishWhenOpen", finishWhenOpen);
        bundle.putBoolean("show_cta", showCta);
        bundle.putString("marketType", marketType);
        bundle.putString("overlayStyle", overlayStyle);
        bundle.putString("pageTag", pageTag);
        bundle.putInt("overlayPosition", overlayPosition);
        bundle.putBoolean("StartActivityWhenLocked", startActivityWhenLocked);
        bundle.putBoolean("finishWhenInstalled", finishWhenInstalled);
        bundle.putBoolean("keepScreenOn", keepScreenOn);
        bundle.putBoolean("launchWhenInstalled", launchWhenInstalled);
        bundle.putBoolean("downloadImmediately", downloadImmediately);
        bundle.putBoolean("cannot_switch2_rec", cannotSwitch2Rec);
        bundle.putBoolean("ext_useCache", useCache);
        bundle.putString("referrer", referrer);
        bundle.putBoolean("forceShowSmallApk", forceShowSmallApk);
        bundle.putBoolean("cancelOutside", cancelOutside);
        bundle.putString("sourcePackageChain", sourcePackageChain);
        return bundle;
    }

    /**
     * A SearchQuery parcelable in the extras is used as given, and the searchString, q,
     * search_session and ref sources are skipped. Otherwise the query comes from searchString,
     * then the URI q parameter, and a SearchQuery is built only when that text is non-empty. The
     * hint and the video info follow the same intent-then-URI order.
     */
    public static Bundle parseSearchIntent(Intent intent) {
        SearchQuery searchQuery = (SearchQuery) intent.getParcelableExtra("searchQuery");
        String query = null;
        String searchSession;
        String ref;
        if (searchQuery == null) {
            query = getStringFromIntent(intent, "searchString");
            if (TextUtils.isEmpty(query)) {
                query = getStringFromUri(intent.getData(), "q");
            }
            searchSession = getStringFromIntent(intent, "search_session");
            ref = getStringFromIntent(intent, "ref");
        } else {
            // Null here keeps the session from being added to a caller-supplied SearchQuery. In
            // the other branch getStringFromIntent returns "" rather than null, so a built query
            // always gets a search_session entry, possibly empty.
            searchSession = null;
            ref = null;
        }
        String searchHint = getStringFromIntent(intent, "searchHint");
        if (TextUtils.isEmpty(searchHint)) {
            searchHint = getStringFromUri(intent.getData(), "h");
        }
        String videoInfo = getStringFromIntent(intent, "extra_current_browsing_video_info");
        if (TextUtils.isEmpty(videoInfo)) {
            videoInfo = getStringFromUri(intent.getData(), "extra_current_browsing_video_info");
        }
        String queryParams = getStringFromIntent(intent, "extra_query_params");
        if (searchQuery == null && !TextUtils.isEmpty(query)) {
            searchQuery = new SearchQuery(query, ref, queryParams);
        }
        if (!(searchQuery == null || searchSession == null)) {
            searchQuery.addExtraParam("search_session", searchSession);
        }
        Bundle bundle = new Bundle();
        // searchQuery is still null here when neither source gave any query text.
        bundle.putParcelable("searchQuery", searchQuery);
        bundle.putString("searchHint", searchHint);
        bundle.putString("extra_current_browsing_video_info", videoInfo);
        bundle.putString("extra_query_params", queryParams);
        return bundle;
    }
}
