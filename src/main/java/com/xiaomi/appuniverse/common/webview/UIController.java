/*
 * Applies window and bar appearance described by JSON style strings to an Activity, and stores
 * single style keys into JSON string extras of an Intent. Each set method parses its string and
 * applies only the keys present, so absent keys leave the current state, and it logs rather than
 * throws on malformed input. The constants name the JSON keys these methods read, along with
 * further key names and prefixes. isImmersiveLoadingStyle instead reads its flag from a URI-style
 * parameter string.
 */
package com.xiaomi.appuniverse.common.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.StatusBarConfigable;
import com.xiaomi.appuniverse.util.ColorUtils;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.JSONUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.UIUtils;
import com.xiaomi.appuniverse.util.UriUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UIController {

    /**
     * Keys read from the style JSON objects passed to the set methods.
     */
    public static final String WINDOW_BACKGROUND_COLOR = "windowBackgroundColor";
    public static final String BACKGROUND_COLOR = "backgroundColor";
    public static final String HIDE = "hide";
    public static final String LAYOUT_AS_HIDE = "layoutAsHide";
    public static final String TRANSCLUENT = "transcluent";
    public static final String LOW_PROFILE = "lowProfile";
    public static final String DARK_MODE = "darkMode";
    public static final String LIGHT = "light";
    public static final String IMMERSIVE = "immersive";
    public static final String IMMERSIVE_STICKY = "immersiveSticky";
    public static final String USE_NOTCH = "useNotch";
    public static final String IMMERSIVE_LOADING_STYLE = "immersiveLoadingStyle";

    public static final String S_LAYOUT_AS_HIDE = "s_layoutAsHide";
    public static final String S_DARK_MODE = "s_darkMode";
    public static final String TAG = "MarketUIController";
    public static final String ACTION_BAR_STYLE = "actionBarStyle";
    /**
     * STATUS_BAR_STYLE_PERFIX plus a key gives names like S_LAYOUT_AS_HIDE = s_layoutAsHide; the
     * a_ and n_ prefixes follow the same form, as A_HIDE shows.
     */
    public static final String ACTION_BAR_STYLE_PERFIX = "a_";
    public static final String STATUS_BAR_STYLE = "statusBarStyle";
    public static final String STATUS_BAR_STYLE_PERFIX = "s_";
    public static final String NAVIGATION_BAR_STYLE = "navigationBarStyle";
    public static final String NAVIGATION_BAR_STYLE_PERFIX = "n_";
    public static final String SHOW_ACTION_BAR_SEARCH_ICON = "show_sicon";
    public static final String SHOW_ACTION_BAR_DOWNLOAD_ICON = "show_dicon";
    public static final String SHOW_ACTION_BAR_REPORT_ICON = "show_ricon";
    public static final String A_HIDE = "a_hide";
    public static final String SCREEN_ORIENTATION_LANDSCAPE = "landscape";

    /**
     * Holds only static helpers, so it is not instantiable.
     */
    private UIController() {
    }

    /**
     * Keeps any existing value: if the JSON in paramKey already has key, the intent is returned
     * unchanged. A missing, empty or unparsable extra is replaced by a new object holding only
     * key. E.g. extra {"hide":true} with key darkMode and value "true" becomes
     * {"hide":true,"darkMode":"true"}, the value staying a string.
     */
    public static Intent addParameter(Intent intent, String paramKey, String key, String value) {
        String raw = intent.getStringExtra(paramKey);
        JSONObject json = null;
        if (!(raw == null || raw.isEmpty())) {
            try {
                json = new JSONObject(raw);
                if (json.has(key)) {
                    return intent;
                }
            } catch (JSONException e) {
                Log.d(TAG, "addParameter: ", e);
            }
        }
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.put(key, value);
            intent.putExtra(paramKey, json.toString());
        } catch (JSONException e) {
            Log.d(TAG, "addParameter: ", e);
        }
        return intent;
    }

    /**
     * Missing or empty jsonStyle does nothing; otherwise keys are applied in the order below, each
     * only when present.
     */
    public static void setStatusBarStyle(Activity activity, String jsonStyle) {
        if (jsonStyle != null && !jsonStyle.isEmpty()) {
            try {
                JSONObject json = new JSONObject(jsonStyle);
                // optString returns "" for an absent key, so a missing color is skipped.
                String color = json.optString(BACKGROUND_COLOR);
                if (!TextUtils.isEmpty(color)) {
                    UIUtils.setStatusBarColor(activity, ColorUtils.stringToColorInt(color));
                }
                // hide drives setFullScreen on its own, while layoutAsHide sets both stable and
                // full-screen layout to the same value.
                if (json.has(HIDE)) {
                    UIUtils.setFullScreen(activity, JSONUtils.optBoolean(json, HIDE, false));
                }
                if (json.has(LAYOUT_AS_HIDE)) {
                    boolean hide = json.optBoolean(LAYOUT_AS_HIDE, false);
                    UIUtils.setLayoutStable(activity, hide);
                    UIUtils.setLayoutFullScreen(activity, hide);
                }
                if (json.has(TRANSCLUENT)) {
                    UIUtils.setTranscluentStatus(activity, JSONUtils.optBoolean(json, TRANSCLUENT, false));
                }
                // An explicit darkMode wins; without it, immersiveSticky and hide both true turn
                // dark mode on, and otherwise dark mode is left alone.
                if (json.has(DARK_MODE)) {
                    UIUtils.setStatusBarDarkMode(activity, JSONUtils.optBoolean(json, DARK_MODE, false));
                } else if (JSONUtils.optBoolean(json, IMMERSIVE_STICKY, false) && JSONUtils.optBoolean(json, HIDE, false)) {
                    UIUtils.setStatusBarDarkMode(activity, true);
                }
                if (json.has(LOW_PROFILE)) {
                    UIUtils.setLowProfile(activity, JSONUtils.optBoolean(json, LOW_PROFILE, false));
                }
                if (json.has(IMMERSIVE)) {
                    UIUtils.setImmersive(activity, JSONUtils.optBoolean(json, IMMERSIVE, false));
                }
                if (json.has(IMMERSIVE_STICKY)) {
                    UIUtils.setImmersiveSticky(activity, JSONUtils.optBoolean(json, IMMERSIVE_STICKY, false));
                }
                // -1 stands for absent, so only non-negative values reach setUseNotchSpace.
                int useNotch = json.optInt(USE_NOTCH, -1);
                if (useNotch >= 0) {
                    UIUtils.setUseNotchSpace(activity, useNotch);
                }
            } catch (JSONException e) {
                Log.d(TAG, "setStatusBarStyle: " + jsonStyle, e);
            } catch (NumberFormatException e) {
                Log.d(TAG, "setStatusBarStyle: " + jsonStyle, e);
            }
        }
    }

    public static void setStatusBarPadding(StatusBarConfigable configable, String jsonStyle) {
        setStatusBarPadding(configable, null, jsonStyle);
    }

    /**
     * Overload for callers without a StatusBarConfigable; pads the activity via UIUtils.
     */
    public static void setStatusBarPadding(Activity activity, String jsonStyle) {
        setStatusBarPadding(null, activity, jsonStyle);
    }

    /**
     * shouldPad is true only when layoutAsHide is present and false: {"layoutAsHide":false} pads,
     * while {} or {"hide":true} do not. A non-null configable takes precedence over activity, and
     * with both null nothing is applied.
     */
    private static void setStatusBarPadding(StatusBarConfigable configable, Activity activity, String jsonStyle) {
        if (jsonStyle != null && !jsonStyle.isEmpty()) {
            try {
                JSONObject json = new JSONObject(jsonStyle);
                boolean shouldPad = false;
                if (json.has(LAYOUT_AS_HIDE)) {
                    shouldPad = !JSONUtils.optBoolean(json, LAYOUT_AS_HIDE, true);
                } else {
                    JSONUtils.optBoolean(json, HIDE, false);
                }
                if (configable != null) {
                    configable.setStatusBarPadding(shouldPad);
                } else if (activity != null) {
                    UIUtils.setStatusBarPadding(activity, shouldPad);
                }
            } catch (JSONException e) {
                Log.d(TAG, "setStatusBarPadding: " + jsonStyle, e);
            }
        }
    }

    /**
     * Same pattern as setStatusBarStyle for the navigation bar, with layoutAsHide mapped to one
     * call and no darkMode or useNotch handling.
     */
    public static void setNavigationBarStyle(Activity activity, String jsonStyle) {
        if (jsonStyle != null && !jsonStyle.isEmpty()) {
            try {
                JSONObject json = new JSONObject(jsonStyle);
                String color = json.optString(BACKGROUND_COLOR);
                if (!TextUtils.isEmpty(color)) {
                    UIUtils.setNavigationBarColor(activity, ColorUtils.stringToColorInt(color));
                }
                if (json.has(HIDE)) {
                    UIUtils.setHideNavigationBar(activity, JSONUtils.optBoolean(json, HIDE, false));
                }
                if (json.has(LAYOUT_AS_HIDE)) {
                    UIUtils.setLayoutHideNavigationBar(activity, JSONUtils.optBoolean(json, LAYOUT_AS_HIDE, false));
                }
                if (json.has(TRANSCLUENT)) {
                    UIUtils.setTranscluentNavigation(activity, JSONUtils.optBoolean(json, TRANSCLUENT, false));
                }
                if (json.has(LOW_PROFILE)) {
                    UIUtils.setLowProfile(activity, JSONUtils.optBoolean(json, LOW_PROFILE, false));
                }
                if (json.has(IMMERSIVE)) {
                    UIUtils.setImmersive(activity, JSONUtils.optBoolean(json, IMMERSIVE, false));
                }
                if (json.has(IMMERSIVE_STICKY)) {
                    UIUtils.setImmersiveSticky(activity, JSONUtils.optBoolean(json, IMMERSIVE_STICKY, false));
                }
            } catch (JSONException e) {
                Log.d(TAG, "setNavigationBarStyle: " + jsonStyle, e);
            } catch (NumberFormatException e) {
                Log.d(TAG, "setNavigationBarStyle: " + jsonStyle, e);
            }
        }
    }

    /**
     * Reads only darkMode; other keys and a missing darkMode change nothing.
     */
    public static void setActionBarTheme(Context context, String jsonStyle) {
        if (jsonStyle != null && !jsonStyle.isEmpty()) {
            try {
                JSONObject json = new JSONObject(jsonStyle);
                if (json.has(DARK_MODE)) {
                    UIUtils.setActionBarThemeMode(context, JSONUtils.optBoolean(json, DARK_MODE, false));
                }
            } catch (JSONException e) {
                Log.d(TAG, "setActionBarTheme: " + jsonStyle, e);
            }
        }
    }

    /**
     * hide is inverted into the show flag, so {"hide":true} hides the action bar. backgroundColor
     * goes to UIUtils as the raw string, while windowBackgroundColor is converted to an int first.
     */
    public static void setActionBarStyle(BaseActivity activity, String jsonStyle) {
        if (jsonStyle != null && !jsonStyle.isEmpty()) {
            try {
                JSONObject json = new JSONObject(jsonStyle);
                String color = json.optString(BACKGROUND_COLOR);
                if (!TextUtils.isEmpty(color)) {
                    UIUtils.setActionBarBackgroundColor(activity, color);
                }
                String windowBackgroundColor = json.optString(WINDOW_BACKGROUND_COLOR);
                if (!TextUtils.isEmpty(windowBackgroundColor) && (activity instanceof BaseActivity)) {
                    // Caught here so a bad window color is logged and the remaining keys are still
                    // applied.
                    try {
                        activity.setWindowBackgroundColor(ColorUtils.stringToColorInt(windowBackgroundColor));
                    } catch (NumberFormatException e) {
                        Log.d(TAG, "setActionBarStyle: " + jsonStyle, e);
                    }
                }
                if (json.has(HIDE)) {
                    UIUtils.setShowActionBar(activity, !json.optBoolean(HIDE, false));
                }
                if (json.has(LAYOUT_AS_HIDE)) {
                    UIUtils.setLayoutStable(activity, JSONUtils.optBoolean(json, LAYOUT_AS_HIDE, false));
                }
                if (json.has(DARK_MODE)) {
                    // Uses json.optBoolean directly, which gives false when the value is neither a
                    // boolean nor a "true"/"false" string.
                    UIUtils.setActionBarIconColorMode(activity, json.optBoolean(DARK_MODE));
                }
            } catch (JSONException e) {
                Log.d(TAG, "setActionBarStyle: " + jsonStyle, e);
            } catch (NumberFormatException e) {
                Log.d(TAG, "setActionBarStyle: " + jsonStyle, e);
            }
        }
    }

    /**
     * The style string is read through UriUtils as carrying an immersiveLoadingStyle boolean
     * parameter. Empty input is false, and any exception goes to
     * ExceptionUtils.throwExceptionIfDebug before false is returned.
     */
    public static boolean isImmersiveLoadingStyle(String style) {
        if (TextUtils.isEmpty(style)) {
            return false;
        }
        try {
            return UriUtils.getBooleanParameter(style, IMMERSIVE_LOADING_STYLE, false);
        } catch (Exception e) {
            ExceptionUtils.throwExceptionIfDebug(e);
            return false;
        }
    }
}
