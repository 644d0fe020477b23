package com.xiaomi.appuniverse.util;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityManager;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.detail.DetailTabType;
import com.xiaomi.appuniverse.business_ui.feedback.FeedbackActivity;
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity;
import com.xiaomi.appuniverse.business_ui.main.rank.NativeRankActivity;
import com.xiaomi.appuniverse.business_ui.subpage.SubpageCardActivity;
import com.xiaomi.appuniverse.business_ui.subpage.SubpageCardBean;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.compat.UserHandleCompat;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.RecommendationInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.service.AppActiveStatService;
import com.xiaomi.appuniverse.ui.AboutPreferenceFragment;
import com.xiaomi.appuniverse.ui.CommonWebActivity;
import com.xiaomi.appuniverse.ui.LiteWebActivity;
import com.xiaomi.appuniverse.ui.SearchActivityPhone;
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner;
import com.xiaomi.appuniverse.ui.debug.DebugActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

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
     * While true, the scheduled background jobs return without doing their work. True until
     * MarketApp's init has run (after the user agreement), which clears it.
     */
    public static volatile boolean APP_UNIVERSE_UNABLE_START_JOB_SCHEDULER = true;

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
     * Starts the activity with the given options (e.g. a shared element transition). From a
     * context that isn't an activity the activity gets a new task.
     */
    public static void startActivityWithAnim(Context context, Intent intent, ActivityOptions options) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent, options == null ? null : options.toBundle());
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
    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";
    private static final String GOOGLE_PLAY_HOST = "play.google.com";

    /**
     * The detail page of an app, with the ref that led there. From a context that isn't an
     * activity the page gets a new task.
     */
    public static void startAppDetailActivity(Context context, String appId, RefInfo refInfo) {
        startAppDetailActivity(context, getIntentForAppDetailActivity(context, appId, refInfo, 0));
    }

    /**
     * The detail page of a cloud game whose launcher shortcut could not start it, with the
     * shortcut's info on its intent (cloudGameIconInfo). The page that opens (AppDetailFragmentV2)
     * shows the game's details and does not read that info; only AppDetailFragmentV3 does.
     */
    public static void startAppDetailActivity(Context context, String appId, String cloudGameInfo, RefInfo refInfo) {
        Intent intent = getIntentForAppDetailActivity(context, appId, refInfo, 0);
        intent.putExtra("cloudGameIconInfo", cloudGameInfo);
        startAppDetailActivity(context, intent);
    }

    /**
     * The detail page opened on a tab: 0 the details, 1 the comments, 2 the recommendations.
     * itemType (app, game …) of the item clicked goes along with the ref's params.
     */
    public static void startAppDetailActivity(Context context, String appId, int tabNo, RefInfo refInfo, String itemType) {
        Intent intent = getIntentForAppDetailActivity(context, appId, refInfo, 0);
        DetailTabType[] tabs = {DetailTabType.NATIVE_DETAIL_TAB, DetailTabType.NATIVE_COMMENT_TAB,
                DetailTabType.NATIVE_RECOMMEND_TAB};
        if (tabNo >= 0 && tabNo < tabs.length) {
            intent.putExtra("ext_tabIndex", tabs[tabNo].getTag());
        }
        if (!android.text.TextUtils.isEmpty(itemType)) {
            try {
                JSONObject params = new JSONObject(ExtraParser.getStringFromIntent(intent, "extra_query_params", "{}"));
                params.put("itemType", itemType);
                intent.putExtra("extra_query_params", params.toString());
            } catch (JSONException e) {
                Log.e(TAG, "bad ref params: " + e);
            }
        }
        startAppDetailActivity(context, intent);
    }

    private static void startAppDetailActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "start detail failed: " + e);
        }
    }

    /**
     * The intent of an app's detail page; the ref goes as the extras RefInfo.createFromIntent
     * reads (ref, refPosition, extra_query_params). flags are added to the intent's own.
     */
    public static Intent getIntentForAppDetailActivity(Context context, String appId, RefInfo refInfo, int flags) {
        Intent intent = AppDetailActivityInner.getAppDetailIntent(context);
        intent.putExtra("appId", appId);
        putRefInfo(intent, refInfo);
        intent.addFlags(flags);
        return intent;
    }

    private static void putRefInfo(Intent intent, RefInfo refInfo) {
        if (refInfo == null) {
            return;
        }
        intent.putExtra("ref", refInfo.getRef());
        intent.putExtra("refPosition", refInfo.getRefPosition());
        intent.putExtra("extra_query_params", refInfo.getAllParamsJSONString(false));
    }

    /**
     * The intent a link stands for: an "intent:" URI as it describes itself, any other URL as a
     * VIEW of it. Null for an empty or malformed URL.
     */
    public static Intent parseUrlIntoIntent(String url) {
        if (android.text.TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            return Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            Log.e(TAG, "bad url " + url + ": " + e);
            return null;
        }
    }

    public static Intent parseUrlIntoIntentForWeb(Context context, String url) {
        return parseUrlIntoIntentForWeb(context, url, false);
    }

    /**
     * The in-app page of a link opened from a web page or card. Web pages (http, https, file) open
     * in the web activity: the full one with the JS bridge for trusted hosts, the lite one for
     * others and for every page opened from a lite web page (fromLiteWeb). Other links become a
     * VIEW intent, which JoinActivity.tryUpdateIntentForInner routes to the page it names. Null
     * for an empty or malformed URL.
     */
    public static Intent parseUrlIntoIntentForWeb(Context context, String url, boolean fromLiteWeb) {
        Intent intent = parseUrlIntoIntent(url);
        if (intent == null) {
            return null;
        }
        Uri uri = intent.getData();
        String scheme = uri == null ? null : uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme)) {
            boolean trusted = !fromLiteWeb && UrlCheckUtilsKt.isJsInterfaceAllowed(url);
            Intent webIntent = new Intent(context, trusted ? CommonWebActivity.class : LiteWebActivity.class);
            webIntent.putExtra("url", url);
            if (!(context instanceof Activity)) {
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return webIntent;
        }
        return intent;
    }

    public static Intent getSearchActivityIntent() {
        return new Intent(AppGlobals.getContext(), SearchActivityPhone.class);
    }

    public static void startSearchActivity(Context context, Intent intent, boolean withAnim) {
        startSearchActivity(context, intent, withAnim, null);
    }

    /**
     * Opens the search page; withAnim fades it in (the page fades out the same way when closed).
     * options (e.g. a shared element transition) are used as given.
     */
    public static void startSearchActivity(Context context, Intent intent, boolean withAnim, ActivityOptions options) {
        if (context == null || intent == null) {
            return;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            if (withAnim) {
                startActivityWithAnim(context, intent, R.anim.appear, R.anim.disappear);
            } else {
                context.startActivity(intent, options == null ? null : options.toBundle());
            }
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "start search failed: " + e);
        }
    }

    public static void startCommonWebActivity(Context context, String url) {
        startCommonWebActivity(context, url, null, null);
    }

    /**
     * The web page of a recommendation, when it has one. False when it has none, so the caller
     * opens what the recommendation stands for instead.
     */
    public static boolean startCommonWebActivity(Context context, RecommendationInfo info) {
        if (info == null || android.text.TextUtils.isEmpty(info.webviewUrl)) {
            return false;
        }
        startCommonWebActivity(context, info.webviewUrl, info.webviewTitle, null);
        return true;
    }

    /**
     * A web page in the app, with the title shown above it (null for the page's own) and extras
     * for the page.
     */
    public static void startCommonWebActivity(Context context, String url, String title, Bundle extras) {
        if (context == null || android.text.TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(context, CommonWebActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("url", url);
        if (!android.text.TextUtils.isEmpty(title)) {
            intent.putExtra("title", title);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "start web page failed: " + e);
        }
    }

    /**
     * The ranking page on the given tab and sub tab (null for the default ones).
     */
    public static void startNativeRankActivity(Context context, String tab, String subTab) {
        Intent intent = new Intent(context, NativeRankActivity.class);
        intent.putExtra("extra_tab_tag", tab);
        intent.putExtra("extra_sub_tab_tag", subTab);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The secondary page of a card (more of a card, similar apps, apps of a tag), with the extras
     * SubpageCardFragment reads.
     */
    public static void startSecondaryPageActivity(Context context, SubpageCardBean bean) {
        Intent intent = new Intent(context, SubpageCardActivity.class);
        intent.putExtra("subpage_type", bean.getType());
        intent.putExtra("subpage_app_id", bean.getAppId());
        intent.putExtra("subpage_card_id", bean.getCardId());
        intent.putExtra("subpage_asset_id", bean.getAssetId());
        intent.putExtra("subpage_asset_type", bean.getAssetType());
        intent.putExtra("title", bean.getTitle());
        intent.putExtra("subpage_tag_bean", bean.getTagBean());
        intent.putExtra("extra_is_game", Boolean.TRUE.equals(bean.isGame()));
        putRefInfo(intent, bean.getRefInfo());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Whether the link opens a page of an installed app (e.g. the security center's tools).
     */
    public static boolean securityCenterUrlIsValid(String url) {
        Intent intent = parseUrlIntoIntent(url);
        return intent != null && !CollectionUtils.isEmpty(PkgUtils.queryActivities(intent));
    }

    /**
     * Opens a security center tool: in its app when the link leads there, else as a web page
     * titled title.
     */
    public static void startSecurityCenter(Context context, String url, String title) {
        if (securityCenterUrlIsValid(url)) {
            Intent intent = parseUrlIntoIntent(url);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException | SecurityException e) {
                Log.e(TAG, "start security center failed: " + e);
            }
        }
        startCommonWebActivity(context, url, title, null);
    }

    /**
     * Hands a Google Play link (market: or play.google.com, also inside an intent: URI) to Google
     * Play. False when it is no such link, Google Play is not installed or doesn't start.
     */
    public static boolean tryHandleGooglePlayUrl(Context context, String url) {
        Intent intent = parseUrlIntoIntent(url);
        if (context == null || intent == null || intent.getData() == null) {
            return false;
        }
        Uri uri = intent.getData();
        boolean playLink = "market".equalsIgnoreCase(uri.getScheme())
                || GOOGLE_PLAY_HOST.equalsIgnoreCase(uri.getHost())
                || GOOGLE_PLAY_PACKAGE.equals(intent.getPackage());
        if (!playLink || !isApplicationInstalled(context, GOOGLE_PLAY_PACKAGE)) {
            return false;
        }
        Intent playIntent = new Intent(Intent.ACTION_VIEW, uri);
        playIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        playIntent.setPackage(GOOGLE_PLAY_PACKAGE);
        if (!(context instanceof Activity)) {
            playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(playIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "start google play failed: " + e);
            return false;
        }
    }

    /**
     * Opens the system's bug report screen for this app. isProblem tells a problem report (true)
     * from a suggestion (false); the report screen gets it as its subject.
     */
    public static void startFeedbackActivity(Context context, boolean isProblem) {
        Intent intent = new Intent(Intent.ACTION_BUG_REPORT);
        intent.putExtra(Intent.EXTRA_PACKAGE_NAME, AppGlobals.getPkgName());
        intent.putExtra(Intent.EXTRA_SUBJECT, isProblem ? "problem" : "advice");
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no bug report screen: " + e);
            if (context instanceof FeedbackActivity) {
                return;
            }
            Intent feedback = new Intent(context, FeedbackActivity.class);
            if (!(context instanceof Activity)) {
                feedback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(feedback);
        }
    }

    /**
     * Opens the app installed from this store, as asked by the caller of the download
     * (launchWhenInstalled), and records the launch.
     */
    public static void startAppLaunchActivity(String packageName, String displayName, RefInfo refInfo) {
        Intent intent = PkgUtils.getLaunchIntent(packageName);
        if (intent == null) {
            Log.w(TAG, "no launch activity for " + displayName + " (" + packageName + ")");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            AppGlobals.getContext().startActivity(intent);
            AppActiveStatService.recordAppLaunch(packageName, refInfo);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e(TAG, "launch " + packageName + " failed: " + e);
        }
    }

    /**
     * The page where the user lets this store install apps. packageName is the app waiting for
     * that (null when none is).
     */
    public static Intent getPermissionSettingActivity(String packageName) {
        Log.i(TAG, "install permission asked for " + packageName);
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.fromParts("package", AppGlobals.getPkgName(), null));
    }

    /**
     * Where a link that can't be opened leads instead: the store's home page.
     */
    public static Intent getDefaultJumpIntent() {
        Intent intent = new Intent(AppGlobals.getContext(), MarketTabActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * The options of an in-app page opening: it slides in over the page it leaves.
     */
    public static Bundle getMiuiActivityOptions() {
        return ActivityOptions.makeCustomAnimation(AppGlobals.getContext(), R.anim.activity_open_enter,
                R.anim.activity_open_exit).toBundle();
    }

    /**
     * Whether update checks run; the server's config can turn them off.
     */
    public static boolean needCheckUpdate() {
        return ClientConfig.get().shouldCheckUpdate;
    }

    /**
     * The about screen's switch to the real-time data server; only there once such a server
     * host is stored.
     */
    public static boolean useRealTimeDataServer() {
        return !android.text.TextUtils.isEmpty(PrefUtils.getString("real_time_data_host", ""))
                && PrefUtils.getBoolean(AboutPreferenceFragment.PREF_KEY_USE_REAL_TIME_DATA_SERVER, false);
    }

    /**
     * From Android 9 one data directory can't be shared by the web views of several processes:
     * each process other than the main one gets its own.
     */
    public static void checkWebViewMultiProcessV28() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        String processName = Application.getProcessName();
        if (processName != null && processName.contains(":")) {
            try {
                WebView.setDataDirectorySuffix(processName.substring(processName.indexOf(':') + 1));
            } catch (IllegalStateException e) {
                Log.w(TAG, "web view already used: " + e);
            }
        }
    }

    /**
     * The input method manager keeps the views it last served; those of an activity that is
     * finishing or gone are dropped so the activity can be collected.
     */
    public static void clearInputManagerBinding() {
        InputMethodManager imm = (InputMethodManager) AppGlobals.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        for (String fieldName : new String[]{"mServedView", "mNextServedView", "mCurRootView"}) {
            try {
                Field field = InputMethodManager.class.getDeclaredField(fieldName);
                field.setAccessible(true);
                Object value = field.get(imm);
                if (value instanceof View) {
                    Context context = ((View) value).getContext();
                    while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                        context = ((ContextWrapper) context).getBaseContext();
                    }
                    if (context instanceof Activity
                            && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
                        field.set(imm, null);
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.d(TAG, "skip " + fieldName + ": " + e);
            }
        }
    }
}
