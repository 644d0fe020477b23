package com.xiaomi.appuniverse.util;

import android.content.Intent;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;

import com.xiaomi.appuniverse.model.SearchQuery;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads parameters that arrive either as query parameters of the intent's data URI or as intent
 * extras. Which one wins differs by method: the single-value getters prefer the URI,
 * getExtrasFromIntent lets extras win, and getParamsWithPrefix(Intent) lets the URI win.
 */
public class ExtraParser {
    private static final String TAG = "ExtraParser";

    public static String getApkChannelFromIntent(Intent intent) {
        return getStringFromIntent(intent, "ext_apkChannel");
    }

    /**
     * The default is passed in its string form, "true" or "false", so a missing key goes through
     * the same TextUtils.isTrue check as a found value. A null intent throws here, unlike in the
     * int and long getters.
     */
    public static boolean getBooleanFromIntent(Intent intent, String key, boolean defaultValue) {
        return TextUtils.isTrue(getStringFromIntent(intent, key, "" + defaultValue));
    }

    /**
     * Uri.getQueryParameter throws on opaque URIs such as "mailto:x", so isHierarchical is checked
     * first. Boolean.parseBoolean never throws and maps anything but a case-insensitive "true" to
     * false, so "yes" yields false, not the default.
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

    public static boolean getCannotSwitch2Rec(Intent intent) {
        return getBooleanFromIntent(intent, "ext_norec", false);
    }

    /**
     * The intent must be non-null. A repeated key keeps only its first value: "?a=1&a=2" gives
     * a=1.
     */
    public static HashMap<String, String> getDataFromIntent(Intent intent) {
        HashMap<String, String> newHashMap = CollectionUtils.newHashMap();
        Uri data = intent.getData();
        if (!(data == null || !data.isHierarchical())) {
            for (String key : data.getQueryParameterNames()) {
                newHashMap.put(key, data.getQueryParameter(key));
            }
        }
        return newHashMap;
    }

    // Falls back from appClientId to dmCode; without either, unsigned requests use the "id" parameter.
    public static String getDmCodeFromIntent(Intent intent, String defaultValue) {
        String stringFromIntent = getStringFromIntent(intent, "appClientId");
        if (TextUtils.isEmpty(stringFromIntent)) {
            stringFromIntent = getStringFromIntent(intent, "dmCode");
            if (TextUtils.isEmpty(stringFromIntent)) {
                stringFromIntent = TextUtils.isEmpty(getStringFromIntent(intent, "sign")) ? getStringFromIntent(intent, "id") : defaultValue;
            }
        }
        return stringFromIntent;
    }

    public static Bundle getExtrasFromIntent(Intent intent) {
        Bundle bundle = new Bundle();
        Uri data = intent.getData();
        if (!(data == null || !data.isHierarchical())) {
            for (String key : data.getQueryParameterNames()) {
                bundle.putString(key, data.getQueryParameter(key));
            }
        }
        // Extras are copied last, so they overwrite URI parameters with the same key: "?id=1" plus
        // extra id=2 gives "2".
        Bundle extras = intent.getExtras();
        if (extras != null) {
            bundle.putAll(extras);
        }
        return bundle;
    }

    /**
     * Any failure returns the default, including a null intent or a value outside int range like
     * "3000000000". The default is turned into a string so that a missing key parses straight back
     * to it.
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
     * Values outside int range, e.g. "2147483648", fail to parse and return the default.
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
     * Same fallback rules as getIntFromIntent, with the long range.
     */
    public static long getLongFromIntent(Intent intent, String key, long defaultValue) {
        try {
            String stringFromIntent = getStringFromIntent(intent, key, "" + defaultValue);
            return Long.parseLong(stringFromIntent);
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
     * Tries packageName, then id, then q, and returns "" when all three are empty.
     */
    public static String getPackageNameFromIntent(Intent intent) {
        String stringFromIntent = getStringFromIntent(intent, "packageName");
        if (TextUtils.isEmpty(stringFromIntent)) {
            stringFromIntent = getStringFromIntent(intent, "id");
        }
        return TextUtils.isEmpty(stringFromIntent) ? getStringFromIntent(intent, "q") : stringFromIntent;
    }

    /**
     * Keys keep their prefix and empty values are dropped: prefix "ext_" on "?ext_a=1&ext_b="
     * gives {ext_a=1}.
     */
    public static Map<String, String> getParamsWithPrefix(Uri uri, String prefix) {
        Map<String, String> newHashMap = CollectionUtils.newHashMap();
        if (!(uri == null || !uri.isHierarchical())) {
            for (String name : uri.getQueryParameterNames()) {
                if (name.startsWith(prefix)) {
                    String queryParameter = uri.getQueryParameter(name);
                    if (!TextUtils.isEmpty(queryParameter)) {
                        newHashMap.put(name, queryParameter);
                    }
                }
            }
        }
        return newHashMap;
    }

    public static Map<String, String> getParamsWithPrefix(Intent intent, String prefix) {
        Map<String, String> paramsWithPrefix = getParamsWithPrefix(intent.getExtras(), prefix);
        // URI values are added second, so they overwrite extras with the same key.
        paramsWithPrefix.putAll(getParamsWithPrefix(intent.getData(), prefix));
        return paramsWithPrefix;
    }

    /**
     * Any non-null extra is kept through toString, so an int 5 becomes "5". Unlike the URI
     * variant, empty strings are kept.
     */
    public static Map<String, String> getParamsWithPrefix(Bundle extras, String prefix) {
        Map<String, String> newHashMap = CollectionUtils.newHashMap();
        if (extras == null) {
            return newHashMap;
        }
        for (String key : extras.keySet()) {
            if (key.startsWith(prefix)) {
                Object obj = extras.get(key);
                if (obj != null) {
                    newHashMap.put(key, obj.toString());
                }
            }
        }
        return newHashMap;
    }

    /**
     * The URI query wins, and extras are read only when the URI value is missing or empty.
     * Non-string extras are turned into strings, e.g. Boolean true becomes "true", which lets the
     * boolean, int and long getters read typed extras. Only the first default is used; with none
     * the result is "" rather than null.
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
                    Object obj = extras.get(key);
                    if (obj != null) {
                        value = String.valueOf(obj);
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
     * The default applies only to a hierarchical URI whose parameter is missing or empty. A null
     * or opaque URI always yields "".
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
     * "Exists" means a non-empty value: a key present with an empty string counts as absent.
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
                Object obj = extras.get(key);
                if (obj != null) {
                    value = String.valueOf(obj);
                }
            }
        }
        return !TextUtils.isEmpty(value);
    }


    /**
     * A null intent counts as not a new task.
     */
    public static boolean isNewTaskIntent(Intent intent) {
        if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
            return false;
        }
        return true;
    }

    public static Bundle parseOpenAndDownloadIntent(Intent intent) {
        Bundle bundle = new Bundle();
        if (intent == null) {
            return bundle;
        }
        String stringFromIntent = getStringFromIntent(intent, "appId");
        String stringFromIntent2 = getStringFromIntent(intent, "packageName");
        boolean booleanFromIntent = getBooleanFromIntent(intent, "startDownload", false);
        String stringFromIntent3 = getStringFromIntent(intent, "senderPackageName");
        String stringFromIntent4 = getStringFromIntent(intent, "apkPath");
        String stringFromIntent5 = getStringFromIntent(intent, "appClientId");
        String stringFromIntent6 = getStringFromIntent(intent, "appSignature");
        String stringFromIntent7 = getStringFromIntent(intent, "nonce");
        String stringFromIntent8 = getStringFromIntent(intent, "pageTag");
        boolean booleanFromIntent2 = getBooleanFromIntent(intent, "finishWhenDownload", false);
        boolean booleanFromIntent3 = getBooleanFromIntent(intent, "finishWhenOpen", false);
        boolean booleanFromIntent4 = getBooleanFromIntent(intent, "show_cta", false);
        String stringFromIntent9 = getStringFromIntent(intent, "marketType");
        String stringFromIntent10 = getStringFromIntent(intent, "overlayStyle");
        int intFromIntent = getIntFromIntent(intent, "overlayPosition", 1);
        boolean booleanFromIntent5 = getBooleanFromIntent(intent, "StartActivityWhenLocked", false);
        boolean booleanFromIntent6 = getBooleanFromIntent(intent, "finishWhenInstalled", false);
        boolean booleanFromIntent7 = getBooleanFromIntent(intent, "keepScreenOn", false);
        boolean booleanFromIntent8 = getBooleanFromIntent(intent, "launchWhenInstalled", false);
        boolean booleanFromIntent9 = getBooleanFromIntent(intent, "downloadImmediately", false);
        boolean cannotSwitch2Rec = getCannotSwitch2Rec(intent);
        boolean booleanFromIntent10 = getBooleanFromIntent(intent, "ext_useCache", false);
        String stringFromIntent11 = getStringFromIntent(intent, "referrer");
        boolean booleanFromIntent11 = getBooleanFromIntent(intent, "forceShowSmallApk", false);
        boolean booleanFromIntent12 = getBooleanFromIntent(intent, "cancelOutside", false);
        String stringFromIntent12 = getStringFromIntent(intent, "sourcePackageChain");
        // These fallbacks read the URI directly, so "id" and "q" given as extras are not read
        // here.
        Uri data = intent.getData();
        if (data != null) {
            if (TextUtils.isEmpty(stringFromIntent2)) {
                stringFromIntent2 = data.getQueryParameter("id");
            }
            if (TextUtils.isEmpty(stringFromIntent2)) {
                stringFromIntent2 = data.getQueryParameter("q");
            }
            if (TextUtils.isEmpty(stringFromIntent) && TextUtils.isEmpty(stringFromIntent2)) {
                stringFromIntent = data.getLastPathSegment();
            }
        }
        bundle.putString("senderPackageName", stringFromIntent3);
        bundle.putString("appId", stringFromIntent);
        bundle.putString("packageName", stringFromIntent2);
        bundle.putBoolean("startDownload", booleanFromIntent);
        bundle.putString("apkPath", stringFromIntent4);
        bundle.putString("appClientId", stringFromIntent5);
        bundle.putString("appSignature", stringFromIntent6);
        bundle.putString("nonce", stringFromIntent7);
        bundle.putBoolean("finishWhenDownload", booleanFromIntent2);
        bundle.putBoolean("finishWhenOpen", booleanFromIntent3);
        bundle.putBoolean("show_cta", booleanFromIntent4);
        bundle.putString("marketType", stringFromIntent9);
        bundle.putString("overlayStyle", stringFromIntent10);
        bundle.putString("pageTag", stringFromIntent8);
        bundle.putInt("overlayPosition", intFromIntent);
        bundle.putBoolean("StartActivityWhenLocked", booleanFromIntent5);
        bundle.putBoolean("finishWhenInstalled", booleanFromIntent6);
        bundle.putBoolean("keepScreenOn", booleanFromIntent7);
        bundle.putBoolean("launchWhenInstalled", booleanFromIntent8);
        bundle.putBoolean("downloadImmediately", booleanFromIntent9);
        // The value read from "ext_norec" is stored under a different key.
        bundle.putBoolean("cannot_switch2_rec", cannotSwitch2Rec);
        bundle.putBoolean("ext_useCache", booleanFromIntent10);
        bundle.putString("referrer", stringFromIntent11);
        bundle.putBoolean("forceShowSmallApk", booleanFromIntent11);
        bundle.putBoolean("cancelOutside", booleanFromIntent12);
        bundle.putString("sourcePackageChain", stringFromIntent12);
        return bundle;
    }

    /**
     * A parcelled SearchQuery takes priority. When it is present, searchString, q, search_session
     * and ref are all ignored. The intent must be non-null.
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
            // getStringFromIntent returns "" rather than null when the key is absent, so in this
            // branch search_session is always attached below, possibly empty.
            searchSession = getStringFromIntent(intent, "search_session");
            ref = getStringFromIntent(intent, "ref");
        } else {
            searchSession = null;
            ref = null;
        }
        String stringFromIntent3 = getStringFromIntent(intent, "searchHint");
        if (TextUtils.isEmpty(stringFromIntent3)) {
            stringFromIntent3 = getStringFromUri(intent.getData(), "h");
        }
        String videoInfo = getStringFromIntent(intent, "extra_current_browsing_video_info");
        if (TextUtils.isEmpty(videoInfo)) {
            videoInfo = getStringFromUri(intent.getData(), "extra_current_browsing_video_info");
        }
        String stringFromIntent4 = getStringFromIntent(intent, "extra_query_params");
        // With no parcelled query and no query text, the bundle carries a null searchQuery.
        if (searchQuery == null && !TextUtils.isEmpty(query)) {
            searchQuery = new SearchQuery(query, ref, stringFromIntent4);
        }
        if (!(searchQuery == null || searchSession == null)) {
            searchQuery.addExtraParam("search_session", searchSession);
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("searchQuery", searchQuery);
        bundle.putString("searchHint", stringFromIntent3);
        bundle.putString("extra_current_browsing_video_info", videoInfo);
        bundle.putString("extra_query_params", stringFromIntent4);
        return bundle;
    }
}
