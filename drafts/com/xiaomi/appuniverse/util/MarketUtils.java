package com.xiaomi.appuniverse.util;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityManager;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.compat.UserHandleCompat;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.ui.debug.DebugActivity;

import java.io.File;
import java.util.Random;

/**
 * App-wide switches and helpers. The DEBUG_* switches are off (or at their normal value) in a
 * release run; the debug screen turns them on for testing.
 */
public class MarketUtils {
    private static final String TAG = "MarketUtils";

    /**
     * Debug mode: set from the debug marker at start or by the test support intent.
     */
    public static volatile boolean DEBUG = false;

    /**
     * While true, the scheduled background jobs return without doing their work.
     */
    public static volatile boolean APP_UNIVERSE_UNABLE_START_JOB_SCHEDULER = false;

    public static volatile boolean DEBUG_SILENCE_SCENE_ENABLE = false;
    public static volatile boolean DEBUG_NETWORK = false;
    public static volatile boolean DEBUG_MOCK_4G_NETWORK = false;
    public static volatile boolean DEBUG_MOCK_SYS_INFO = false;
    public static volatile boolean DEBUG_CHECK_PARAMS = false;
    /**
     * Videos play by themselves unless the debug screen turns this off.
     */
    public static volatile boolean DEBUG_VIDEO_AUTO_PLAY = true;
    /**
     * How often a video loops; 0 or less loops for ever.
     */
    public static volatile int DEBUG_VIDEO_PLAY_LOOP_COUNT = 0;
    /**
     * Delay before an automatic update or download starts, in ms; below 0 the configured delay
     * applies.
     */
    public static volatile long DEBUG_UPDATE_OR_AUTO_DOWNLOAD_DELAY = -1;
    public static volatile boolean DEBUG_MARKET_FROZEN = false;
    public static volatile boolean DEBUG_UNKNOWN_HOST_FOR_DOWNLOAD = false;
    public static volatile boolean DEBUG_UNKNOWN_HOST_FOR_CONNECT = false;
    public static volatile boolean DEBUG_NO_SPACE_FOR_DOWNLOAD = false;
    public static volatile boolean DEBUG_NO_SPACE_FOR_INSTALL = false;
    public static volatile boolean DEBUG_DISABLE_SELF_UPDATE = false;
    public static volatile boolean DEBUG_WEB_RES_WHITE_LIST = false;
    public static volatile boolean DEBUG_USE_DETAIL_POPUP = false;
    public static volatile boolean DEBUG_LIMIT_SPEED = false;
    public static volatile boolean DEBUG_ALLOW_UNIVERSAL_ACCESS_FROM_FILE_URLS = false;
    public static volatile boolean DEBUG_ENABLE_DEBUG_DIALOG = false;
    public static volatile boolean DEBUG_DOWNLOAD_AND_INSTALL_IN_SERIAL = false;
    public static volatile boolean DEBUG_USE_JS_ENGINE = false;
    public static volatile boolean DEBUG_USE_KCG_SDK_ENGINE = false;
    public static volatile boolean DEBUG_USE_SELF_ENGINE = false;
    public static volatile boolean DEBUG_USE_SPEED_INSTALL = false;
    public static volatile boolean DEBUG_FORCE_CHECK_PRIVACY = false;
    public static volatile boolean DEBUG_CLOSE_DM_SDK_EXP = false;
    public static volatile boolean DEBUG_ENABLE_REVIEW_ASSEMBLE_SOURCE = false;
    public static volatile boolean DEBUG_SERVER_REJECT_AUTO_UPDATE = false;
    public static volatile boolean DEBUG_ALLOW_H5_CACHE = false;
    public static volatile boolean DEBUG_SKIP_SIGN_CHECK = false;
    public static volatile boolean DEBUG_IGNORE_HIDE_UPDATE = false;
    public static volatile boolean DEBUG_FORCE_DETAIL_H5 = false;
    public static volatile boolean DEBUG_USER_H5_SEARCH_PAGE = false;
    public static volatile boolean DEBUG_NEW_UPDATE_BUTTON = false;
    public static volatile boolean DEBUG_DETAIL_FORCE_SHOW_CANCEL_DOWNLOAD = false;
    public static volatile boolean DEBUG_DETAIL_SUPPORT_CANCEL_DOWNLOAD = false;
    /**
     * The scheme and host that replace the CDN's in web resource URLs, e.g.
     * "http://test.host.example"; empty when not replaced.
     */
    public static volatile String DEBUG_KEY_REPLACE_CDN_DOMAIN = "";

    private static final Random RANDOM = new Random();

    /**
     * Reads the debug screen's switches into the DEBUG_* fields. Outside debug mode every switch
     * reads as off, so the fields go back to their release values.
     */
    public static synchronized void initDebugIfNeed() {
        DEBUG_NETWORK = DebugActivity.isEnabled(DebugActivity.KEY_DEBUG_NETWORK);
        DEBUG_MOCK_4G_NETWORK = DebugActivity.isEnabled(DebugActivity.KEY_MOCK_4G_NETWORK);
        DEBUG_MOCK_SYS_INFO = DebugActivity.isEnabled(DebugActivity.KEY_MOCK_SYS_INFO);
        DEBUG_CHECK_PARAMS = DebugActivity.isEnabled(DebugActivity.KEY_CHECK_PARAMS);
        DEBUG_VIDEO_PLAY_LOOP_COUNT = (int) DebugActivity.getLong(DebugActivity.KEY_VIDEO_PLAY_LOOP_COUNT, 0);
        DEBUG_UPDATE_OR_AUTO_DOWNLOAD_DELAY = DebugActivity.getLong(DebugActivity.KEY_UPDATE_DELAY, -1);
        DEBUG_MARKET_FROZEN = DebugActivity.isEnabled(DebugActivity.KEY_DEBUG_MARKET_FROZEN);
        DEBUG_UNKNOWN_HOST_FOR_DOWNLOAD = DebugActivity.isEnabled(DebugActivity.KEY_DEBUG_UNKNOWN_HOST_FOR_DOWNLOAD);
        DEBUG_UNKNOWN_HOST_FOR_CONNECT = DebugActivity.isEnabled(DebugActivity.KEY_DEBUG_UNKNOWN_HOST_FOR_CONNECT);
        DEBUG_NO_SPACE_FOR_DOWNLOAD = DebugActivity.isEnabled(DebugActivity.KEY_DEBUG_NO_SPACE_FOR_DOWNLOAD);
        DEBUG_NO_SPACE_FOR_INSTALL = DebugActivity.isEnabled(DebugActivity.KEY_DEBUG_NO_SPACE_FOR_INSTALL);
        DEBUG_DISABLE_SELF_UPDATE = DebugActivity.isEnabled(DebugActivity.KEY_DISABLE_SELF_UPDATE);
        DEBUG_WEB_RES_WHITE_LIST = DebugActivity.isEnabled(DebugActivity.KEY_WEB_RES_WHITE_LIST);
        DEBUG_USE_DETAIL_POPUP = DebugActivity.isEnabled(DebugActivity.KEY_USE_DETAIL_POPUP);
        DEBUG_LIMIT_SPEED = DebugActivity.isEnabled(DebugActivity.KEY_LIMIT_SPEED);
        DEBUG_ALLOW_UNIVERSAL_ACCESS_FROM_FILE_URLS = DebugActivity.isEnabled(DebugActivity.KEY_ALLOW_UNIVERSAL_ACCESS_FROM_FILE_URLS);
        DEBUG_ENABLE_DEBUG_DIALOG = DebugActivity.isEnabled(DebugActivity.KEY_ENABLE_DEBUG_DIALOG);
        DEBUG_DOWNLOAD_AND_INSTALL_IN_SERIAL = DebugActivity.isEnabled(DebugActivity.KEY_DEBUG_DOWNLOAD_AND_INSTALL_IN_SERIAL);
        DEBUG_USE_JS_ENGINE = DebugActivity.isEnabled(DebugActivity.KEY_DEBUG_USE_JS_ENGINE);
        DEBUG_USE_KCG_SDK_ENGINE = DebugActivity.isEnabled(DebugActivity.KEY_DEBUG_USE_KCG_SDK_ENGINE);
        DEBUG_USE_SELF_ENGINE = DebugActivity.isEnabled(DebugActivity.KEY_DEBUG_USE_SELF_ENGINE);
        DEBUG_USE_SPEED_INSTALL = DebugActivity.isEnabled(DebugActivity.KEY_DEBUG_USE_SPEED_INSTALL);
        DEBUG_FORCE_CHECK_PRIVACY = DebugActivity.isEnabled(DebugActivity.KEY_FORCE_CHECK_PRIVACY);
        DEBUG_CLOSE_DM_SDK_EXP = DebugActivity.isEnabled(DebugActivity.KEY_CLOSE_DM_SDK_EXP);
        DEBUG_ENABLE_REVIEW_ASSEMBLE_SOURCE = DebugActivity.isEnabled(DebugActivity.KEY_ENABLE_REVIEW_ASSEMBLE_SOURCE);
        DEBUG_SERVER_REJECT_AUTO_UPDATE = DebugActivity.isEnabled(DebugActivity.KEY_SERVER_REJECT_AUTO_UPDATE);
        DEBUG_ALLOW_H5_CACHE = DebugActivity.isEnabled(DebugActivity.KEY_ALLOW_H5_CACHE);
        DEBUG_SKIP_SIGN_CHECK = DebugActivity.isEnabled(DebugActivity.KEY_SKIP_SIGN_CHECK);
        DEBUG_IGNORE_HIDE_UPDATE = DebugActivity.isEnabled(DebugActivity.KEY_IGNORE_HIDE_UPDATE);
        DEBUG_FORCE_DETAIL_H5 = DebugActivity.isEnabled(DebugActivity.KEY_FORCE_DETAIL_H5);
        DEBUG_USER_H5_SEARCH_PAGE = DebugActivity.isEnabled(DebugActivity.KEY_USER_H5_SEARCH_PAGE);
        DEBUG_NEW_UPDATE_BUTTON = DebugActivity.isEnabled(DebugActivity.KEY_NEW_UPDATE_BUTTON);
        DEBUG_DETAIL_FORCE_SHOW_CANCEL_DOWNLOAD = DebugActivity.isEnabled(DebugActivity.KEY_DETAIL_FORCE_SHOW_CANCEL_DOWNLOAD);
        DEBUG_DETAIL_SUPPORT_CANCEL_DOWNLOAD = DebugActivity.isEnabled(DebugActivity.KEY_DETAIL_SUPPORT_CANCEL_DOWNLOAD);
        DEBUG_KEY_REPLACE_CDN_DOMAIN = DebugActivity.getString(DebugActivity.KEY_REPLACE_CDN_DOMAIN, "");
        Log.sEnableDebug = DebugActivity.isEnabled(DebugActivity.KEY_ENABLE_LOG);
    }

    public static boolean shouldReplaceCdnDomain() {
        return DEBUG && !android.text.TextUtils.isEmpty(DEBUG_KEY_REPLACE_CDN_DOMAIN);
    }

    /**
     * The settings screen's debug switch that lets the web view open pages of any host.
     */
    public static boolean shouldSkipWebViewHostCheck() {
        return DEBUG && PrefUtils.getBoolean("pref_key_skip_webview_host_check", false);
    }

    /**
     * Testing against a server other than the online one.
     */
    public static boolean isUatMode() {
        return SettingsUtils.useStageing();
    }

    public static <T> T getSystemService(String name) {
        return AppGlobals.getSystemService(name);
    }

    /**
     * The status bar height in pixels, from the platform's dimension; 0 where it has none.
     */
    public static int getStatusBarHeight() {
        Resources resources = AppGlobals.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static boolean isConnected() {
        return ConnectivityManagerCompat.isConnected();
    }

    public static boolean isFreeNetworkConnected() {
        return ConnectivityManagerCompat.isFreeNetworkConnected();
    }

    public static boolean isMeteredNetworkConnected() {
        return ConnectivityManagerCompat.isMeteredNetworkConnected();
    }

    public static NetworkType getNetworkType() {
        return ConnectivityManagerCompat.getNetworkType();
    }

    public static int getNetworkStatus() {
        return ConnectivityManagerCompat.getNetworkStatus();
    }

    /**
     * The app runs as the XSpace (dual apps) user.
     */
    public static boolean isXSpace() {
        return UserHandleCompat.myUserId() == UserHandleCompat.getXSpaceUserId();
    }

    /**
     * The app runs in the kid space.
     */
    public static boolean isChildSpace() {
        return UserHandleCompat.myUserId() == UserHandleCompat.getKidUserId();
    }

    /**
     * The system font is set to large or larger.
     */
    public static boolean isBigFontMode() {
        return AppGlobals.getResources().getConfiguration().fontScale >= 1.15f;
    }

    /**
     * A screen reader (touch exploration) is on.
     */
    public static boolean isTalkBackEnabled() {
        AccessibilityManager manager = getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    public static boolean checkPermission(String permission, String packageName) {
        return AppGlobals.getPackageManager().checkPermission(permission, packageName)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The package of the app calling into this process over binder; this app's own outside a
     * binder call. Of a shared uid the first package is given.
     */
    public static String getCallerPackageName() {
        String[] packages = AppGlobals.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        return packages == null || packages.length == 0 ? null : packages[0];
    }

    /**
     * Whether the binder caller's uid includes the package.
     */
    public static boolean checkCallingPackageName(String packageName) {
        String[] packages = AppGlobals.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        if (packages == null) {
            return false;
        }
        for (String callingPackage : packages) {
            if (android.text.TextUtils.equals(callingPackage, packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Images are loaded only once the user has let the app use the network.
     */
    public static boolean isNeedLoadImage() {
        return UserAgreement.allowConnectNetwork();
    }

    /**
     * A screen dense enough (xxhdpi and up) that the high-resolution icon is worth fetching.
     */
    public static boolean isNeedHDImage() {
        return AppGlobals.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XXHIGH;
    }

    /**
     * An app's own high-resolution icon is used for it outside the store (e.g. by the launcher
     * while it installs) when it has one and the screen is dense enough.
     */
    public static boolean isNeedHDImage(String hdIcon, String packageName) {
        return !android.text.TextUtils.isEmpty(hdIcon) && !android.text.TextUtils.isEmpty(packageName)
                && isNeedHDImage();
    }

    /**
     * The high-resolution icon is shown in the store's own pages when there is one and the screen
     * is dense enough.
     */
    public static boolean isNeedHDImageInMarket(String hdIcon, String packageName) {
        return !android.text.TextUtils.isEmpty(hdIcon) && isNeedHDImage();
    }

    /**
     * Whether this image load is one of the sampled ones reported (imgSampleRatio in percent).
     */
    public static boolean isImageSampleHit() {
        ClientConfig config = ClientConfig.get();
        return config.isSampleReportImage && RANDOM.nextInt(100) < config.imgSampleRatio;
    }

    /**
     * Whether this request is one of the sampled ones reported (sampleRatio in percent).
     */
    public static boolean isCronetSampleHit() {
        return RANDOM.nextInt(100) < ClientConfig.get().sampleRatio;
    }

    /**
     * Removes white space at both ends, the no-break and ideographic spaces included. Null gives "".
     */
    public static String trim(String text) {
        if (text == null) {
            return "";
        }
        int start = 0;
        int end = text.length();
        while (start < end && isSpace(text.charAt(start))) {
            start++;
        }
        while (end > start && isSpace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    private static boolean isSpace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * The storage root (shared storage or the data partition) the path lies on, or null when it
     * lies on neither.
     */
    public static String getRootPath(String filePath) {
        if (filePath == null) {
            return null;
        }
        File[] roots = {Environment.getExternalStorageDirectory(), Environment.getDataDirectory()};
        for (File root : roots) {
            if (root == null) {
                continue;
            }
            String rootPath = root.getPath();
            if (filePath.equals(rootPath) || filePath.startsWith(rootPath + File.separator)) {
                return rootPath;
            }
        }
        return null;
    }

    /**
     * Starts the activity with the given enter and exit animations. From a context that isn't an
     * activity the activity gets a new task.
     */
    public static void startActivityWithAnim(Context context, Intent intent, int enterAnim, int exitAnim) {
        if (context instanceof Activity) {
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(enterAnim, exitAnim);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent,
                    ActivityOptions.makeCustomAnimation(context, enterAnim, exitAnim).toBundle());
        }
    }

    /**
     * False for a null intent and for one whose extras can't be read (e.g. a class another app
     * put in that this app does not have), so services can drop it instead of crashing.
     */
    public static boolean isValidIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Reading a key makes the bundle unparcel its contents.
                extras.containsKey(null);
            }
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "invalid intent: " + e);
            return false;
        }
    }

    /**
     * Whether a package of this name is installed for the current user.
     */
    public static boolean isApplicationInstalled(Context context, String packageName) {
        if (context == null || android.text.TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Hides the soft keyboard shown for the view's window.
     */
    public static void collapseSoftInputMethod(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the view and shows the soft keyboard for it.
     */
    public static void showSoftInputMethod(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
