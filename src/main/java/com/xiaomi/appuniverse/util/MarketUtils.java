package com.xiaomi.appuniverse.util;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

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
