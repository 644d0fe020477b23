/*
 * Builds the flat key-value payload for analytics events: callers start from an empty instance or
 * from commonParams, which fills in device, client-version, network and config-version fields,
 * then chain add, addExt and addAll calls before reading the result through asMap or get. Every
 * write goes into one private map wrapped in NonNullMap; add stores under the key as renamed by
 * mapKey through the static keyMapping table, while addExt does the same and then puts EXT_APM in
 * front. Null values are dropped rather than stored, and by default values are stored as their
 * toString form. An optional RefInfo carries the exposed flag, which isExposed and setExposed
 * reach only after setRefInfo has supplied one.
 */
package com.xiaomi.appuniverse.common.analytics.ad_analytics;

import com.xiaomi.appuniverse.AppConfig;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.ElderChecker;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.SourcePackageUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The public constants are key names and a few fixed values written into the map; the private
 * state is the map itself, the static renaming table and the optional RefInfo.
 */
public class AnalyticParams {
    //======================
    // Keys of request
    //======================
    public static final String AD_ACTION = "e";
    public static final String AD_ACTION_MODE = "actionMode";
    public static final String AD_ACTION_TYPE = "actionType";
    public static final String AD_AD = "ad";
    public static final String AD_ADS = "ads";
    public static final String AD_APP_ID = "appId";
    public static final String AD_CLICK_CLOSE = "adClickClose";
    public static final String AD_CLICK_MONITOR_URLS = "clickMonitorUrls";
    public static final String AD_CLICK_TYPE = "clickType";
    public static final String AD_CLICK_URL = "clickUrl";
    public static final String AD_CONFIG_KEY = "configKey";
    public static final String AD_DATA = "data";
    public static final String AD_DIGEST = "digest";
    /**
     * Has the same value as AD_ACTION, so both names address a single map entry and whichever is
     * written last wins.
     */
    public static final String AD_EVENT = "e";
    public static final String AD_EX = "ex";
    public static final String AD_EXPERIMENTAL_ID = "ei";
    public static final String AD_EXT = "ext";
    public static final String AD_EX_CHANGED = "exChanged";
    public static final String AD_FLAG = "adFlag";
    public static final String AD_FORMAT = "format";
    public static final String AD_GAID = "gaid";
    public static final String AD_KEY = "key";
    public static final String AD_OUTER_TRACE_ID = "outerTraceId";
    public static final String AD_PACKAGE_NAME = "pn";
    /**
     * Same string as POS, so either constant reads or writes the same entry.
     */
    public static final String AD_POSITION = "pos";
    public static final String AD_P_NAME = "pName";
    public static final String AD_REF = "ref";
    public static final String AD_REFS = "refs";
    public static final String AD_RESUME_REF = "resumeRef";
    public static final String AD_TIME = "t";
    public static final String AD_URL = "url";
    public static final String AD_VIEW_MONITOR_URLS = "viewMonitorUrl";
    public static final String ANDROID_SDK = "sdk";
    public static final String API_RETRY_COUNT = "apiRetryCount";
    public static final String APK_HASH = "apkHash";
    public static final String APK_SIZE = "apkSize";
    public static final String APPINFO_IS_GAME_NOTIFICATION = "isGameNotification";
    public static final String APP_COUNT = "appCount";
    public static final String AUTO_DOWNLOAD_PACKAGE_LIST = "autoDownloadPackageList";
    public static final String AUTO_LOGIN_AGREE = "autoLoginAgree";
    public static final String AUTO_UPDATE_AGREE = "autoUpdateAgree";
    public static final String AUTO_UPDATE_ENABLED = "autoUpdateEnabled";
    public static final String AUTO_UPDATE_LEVEL = "autoUpdateLevel";
    public static final String AUTO_UPDATE_PROMPT = "autoUpdatePrompt";
    public static final String AUTO_UPDATE_USER_AGREE_PAGE = "autoUpdateUserAgreePage";
    public static final String BENEFIT_VIEW = "benefitView";
    public static final String BRAND = "brand";
    public static final String BTN_TYPE = "btnType";
    public static final String CALLBACK_FROM = "callbackFrom";
    public static final String CALLBACK_NETWORK = "callbackNetwork";
    public static final String CALLBACK_START = "callbackStart";
    public static final String CALLBACK_STATE = "callbackState";
    public static final String CALLBACK_TIME = "callbackTime";
    public static final String CLIENT_CONFIG_VERSION = "clientConfigVersion";
    public static final String COOPERATIVE_PHONE = "isCooperativePhone";
    public static final String CURRENT_ALIAS = "currentAlias";
    public static final String CURR_BYTES = "currBytes";
    public static final String CUR_VER_CODE = "cur_ver_code";
    public static final String DETAIL_INSTALL_BUTTON = "detailInstallBtn";
    public static final String DEVICE_TYPE = "deviceType";
    public static final String DIAGNOSE_CONNECTIVITY = "connectivity";
    public static final String DIFF_HASH = "diffHash";
    public static final String DIFF_URL = "diffUrl";
    public static final String DISCONNECTED_CARD = "disconnectedCard";
    public static final String DOWNLOADABLE = "downloadable";
    public static final String DOWNLOAD_ENGINE = "downloadEngine";
    public static final String DOWNLOAD_FILE_PATH = "downloadFilePath";
    public static final String DOWNLOAD_FROM_CACHE = "downloadFromCache";
    public static final String DOWNLOAD_HISTORY_CLICK_MENU_MODE = "clickTypeMode";
    public static final String DOWNLOAD_ONLY_WIFI = "downloadOnlyWifi";
    public static final String DOWNLOAD_URL = "downloadUrl";
    public static final String ELDER_CONTROL_CLICK_ACTION = "elderControlClickAction";
    public static final String ELDER_CONTROL_CLICK_ACTION_CANCEL = "elderControlCancel";
    public static final String ELDER_CONTROL_CLICK_ACTION_INSTALL = "elderControlInstall";
    public static final String ELDER_CONTROL_INNER = "elderControlInner";
    public static final String ELDER_CONTROL_OUTER = "elderControlOuter";
    public static final String ELDER_CONTROL_STATE = "elderControlState";
    public static final String ELDER_CONTROL_STATE_REQUEST = "elderControlStateRequest";
    public static final String ELDER_CONTROL_STATE_SHOW = "elderControlStateShow";
    public static final String ELDER_CONTROL_TAG = "elderControlTag";
    public static final String ENABLED = "enabled";
    public static final String EXPOSURE_TIME = "exposureTime";
    /**
     * Prefix that addExt and addMultiExt put in front of every key after mapKey has run; for
     * example addExt("foo", 1) stores "1" under "ext_apm_foo".
     */
    public static final String EXT_APM = "ext_apm_";
    /**
     * Equals EXT_APM followed by "word", so it is the stored key that addExt("word", value)
     * produces and can be used to read that entry back.
     */
    public static final String EXT_APM_WORD = "ext_apm_word";
    public static final String FEED_BACK_NETWORK_STATE = "networkState";
    public static final String FOLD_COUNT = "foldCount";
    /**
     * Same string as AD_FORMAT, so both constants address one entry.
     */
    public static final String FORMAT = "format";
    public static final String GET_CURRENT_DOWNLOAD_ID = "getCurrentDownloadId";
    public static final String GET_CURR_BYTES = "getCurrBytes";
    public static final String GET_SPLIT_COUNT = "getSplitCount";
    public static final String GET_TOTAL_BYTES = "getTotalBytes";
    public static final String GP_ID = "gpId";
    public static final String HAS_LOGIN = "hasLogin";
    public static final String HOST_IP = "hostIp";
    public static final String INSTALL_APK_FAILED = "installApkFailed";
    public static final String INSTALL_APK_STATE = "installAPKState";
    public static final String INSTALL_APK_SUCCESS = "installApkSuccess";
    public static final String INSTALL_APK_URL = "installAPKURL";
    public static final String INSTALL_DAY = "installDay";
    public static final String INTERNATIONAL = "international";
    public static final String IS_APP_STORE_ERROR = "isAppStoreError";
    public static final String IS_AUTO_DOWNLOAD = "isAutoDownload";
    public static final String IS_AUTO_UPDATE = "isAutoUpdate";
    public static final String IS_DELTA_UPATE = "isDeltaUpdate";
    public static final String IS_DELTA_UPDATE = "deltaUpdate";
    public static final String IS_DOWNLOADING = "isDownloading";
    public static final String IS_ELDER_MODE = "isElderMode";
    public static final String IS_INSTALLED = "installed";
    public static final String IS_NOTIFICATION_ENABLE = "isNotificationEnable";
    public static final String IS_PATCH_AVAILABLE = "isPatchAvailable";
    public static final String IS_PATCH_SUCCESS = "isPatchSuccess";
    public static final String IS_SUCCESS = "isSuccess";
    public static final String IS_SUPPORT_DELTA_UPDATE = "isSupportDeltaUpdate";
    public static final String IS_UPDATE = "isUpdate";
    public static final String KEYWORD = "keyword";
    public static final String LAUNCH_DAY = "launchDay";
    public static final String LOADING_VIEW_TIP_CHANGE = "loadingViewTipChange";
    public static final String LOADING_VIEW_TIP_TEXT = "loadingViewTipText";
    public static final String LOCAL_FILE_HASH = "localFileHash";
    public static final String LOCAL_URL = "localUrl";
    public static final String LOCK_SCREEN = "lockScreen";
    public static final String MARKET_TYPE = "marketType";
    public static final String MARKET_VERSION = "marketVersion";
    public static final String MIUI_BIG_VERSION_NAME = "miuiBigVersionName";
    public static final String MIUI_VERSION = "os";
    public static final String MODEL = "model";
    public static final String MONITOR_CHECK_URL = "monitor.analytics.example";
    public static final String MONITOR_CHECK_URL_SOURCE = "source";
    public static final String MONITOR_CHECK_URL_SOURCE_ONETRACK = "onetrack";
    public static final String MONITOR_CHECK_URL_SOURCE_SDK = "sdk";
    public static final String NETWORK = "network";
    public static final String NEW_APK_VERSION = "newApkVersion";
    public static final String NEW_WEB_RES_VERSION = "versionCode";
    public static final String OLD_APK_HASH = "oldApkHash";
    public static final String OLD_APK_VERSION = "oldApkVersion";
    public static final String OLD_WEB_RES_VERSION = "oldVersionCode";
    public static final String ONETRACK_FROMPOS = "fromPos";
    public static final String ONETRACK_MONITOR_URL = "onetrackMonitorUrl";
    public static final String ONETRACK_PARAMS = "oneTrackParams";
    public static final String ORIGIN_DOWNLOAD_URL = "originDownloadUrl";
    public static final String PACKAGE_NAME = "packageName";
    public static final String PAGE_CONFIG_VERSION = "pageConfigVersion";
    public static final String PAGE_REF = "pageRef";
    public static final String PAGE_SOURCE_PACKAGE = "sourcePackage";
    public static final String PAGE_TAG = "pageTag";
    public static final String PING_HOST = "pingHost";
    public static final String PING_RESULT = "pingResult";
    public static final String POS = "pos";
    public static final String PRIVACY_AUTH_DIALOG = "auth_dialog";
    public static final String PRIVACY_AUTH_DIALOG_CANCEL = "cancel";
    public static final String PRIVACY_AUTH_DIALOG_REVOKE = "revoke";
    public static final String PRIVACY_AUTH_DIALOG_REVOKE_FAIL = "fail";
    public static final String PRIVACY_AUTH_DIALOG_REVOKE_SUCCESS = "success";
    public static final String PROVISION_INFO_STATE = "provisionInfoState";
    public static final String PROVISION_INFO_STATE_BACK = "provisionClickBack";
    public static final String PROVISION_INFO_STATE_INSTALL = "provisionClickInstall";
    public static final String PROVISION_INFO_STATE_NEXT = "provisionClickNext";
    public static final String PROVISION_INFO_STATE_OK = "provisionClickOK";
    public static final String PROVISION_INFO_STATE_SKIP = "provisionClickSkip";
    public static final String REAL_SIZE = "realSize";
    public static final String REASON = "reason";
    /**
     * Same string as AD_REF, so both constants address one entry.
     */
    public static final String REF = "ref";
    public static final String REF_REQUEST_OF_DETAIL = "requestOfDetail";
    public static final String REF_REQUEST_OF_PRE_DETAIL = "requestOfPreDetail";
    public static final String SDK_MONITOR_URL = "sdkMonitorUrl";
    public static final String SELF_UPDATE_CLICK_POSITION = "selfClickPosition";
    public static final String SELF_UPDATE_SHOW_DIALOG_NUM = "showDialogNum";
    public static final String SID = "sid";
    public static final String SPEND_TIME = "spendTime";
    public static final String SPLIT_NAMES = "splitNames";
    public static final String SPLIT_URL = "splitUrl";
    public static final String STATUS = "status";
    public static final String STRATEGY_CHECK_DATA = "checkdata";
    public static final String STRATEGY_USE_ONETRACK = "useonetrack";
    public static final String SUGWORD = "sugWord";
    public static final String TOTAL_BYTE = "totalByte";
    public static final String TYPE = "type";
    public static final String UNINSTALL_SOURCE = "uninstallSource";
    public static final String UNIQUE_ID = "uniqueId";
    public static final String UPDATE_BUTTON_STYLE = "updateButtonStyle";
    public static final String UPDATE_PACKAGE_LIST = "updatePackageList";
    public static final String UPDATE_SORT_TYPE = "updateSortType";
    public static final String UPDATE_SOURCE = "updateSource";
    public static final String USE_BOTTOM_TAB = "bottomTab";
    public static final String USE_KEYGUARD_NOTIFICATION = "useKeyguardNotification";
    public static final String USE_SESSION_INSTALL = "useSessionInstall";
    public static final String VALUE_FORMAT_MULTIPLE = "multiple";
    public static final String VALUE_FORMAT_SINGLE = "single";
    public static final String VERIFY_HASH_FAIL_TYPE = "verifyHashFailType";
    public static final String WEB_LOAD_FAILED = "failed";
    public static final String WEB_LOAD_SUCCESS = "success";
    public static final String WEB_LOAD_TIME = "webLoadTime";
    public static final String WEB_RES_DIFF_SIZE = "diffFileSize";
    public static final String WEB_RES_VERSION = "webResVersion";
    public static final String WEB_RETURN_CODE = "webReturnCode";
    public static final String WEB_RETURN_STATE = "webReturnState";
    public static final String WEB_RETURN_URL = "webUrl";
    public static final String WEB_VIEW_URL = "webviewUrl";
    public static final String XL_VERSION_CODE = "xlVersionCode";
    /**
     * Static renaming table consulted by mapKey on every add and addExt and shared by all
     * instances; its single entry, filled in the static block, makes AD_EXT ("ext") land under
     * AD_EX ("ex").
     */
    private static final Map<String, String> keyMapping = new HashMap<>();
    /**
     * Holds every parameter of this instance, starting with a capacity of 64. asMap hands out this
     * same object, so changes made through the returned map show up here and the other way round.
     */
    private final Map<String, Object> wrapped =
            new NonNullMap<>(new HashMap<String, Object>(64));
    /**
     * Left null by both factories, in which case isExposed reports false and setExposed does
     * nothing.
     */
    private RefInfo refInfo;

    static {
        // Runs once when the class loads, before any instance can call mapKey.
        keyMapping.put(AD_EXT, AD_EX);
    }

    /**
     * Builds a fresh instance pre-filled with fields shared across events. Because add is called
     * with toString true, numbers and booleans are stored as strings, e.g. a device type of 2 ends
     * up as "2" and USE_BOTTOM_TAB as "true". The market version is written twice, under
     * MARKET_VERSION and CUR_VER_CODE. Each call reads the sources again, so network type and
     * config versions reflect the moment of the call.
     */
    public static AnalyticParams commonParams() {
        AnalyticParams analyticParam = new AnalyticParams();
        analyticParam.add(ANDROID_SDK, String.valueOf(Client.getSdkVersion()));
        analyticParam.add(MARKET_VERSION, Integer.valueOf(Client.getMarketVersion()));
        analyticParam.add(AnalyticParams.CUR_VER_CODE, Integer.valueOf(Client.getMarketVersion()));
        analyticParam.add(MODEL, Client.getModel());
        analyticParam.add(BRAND, Client.getManufacturer());
        analyticParam.add(MIUI_BIG_VERSION_NAME, Client.getMiuiBigVersionName());
        analyticParam.add(DEVICE_TYPE, Integer.valueOf(Client.getDeviceType()));
        analyticParam.add(NETWORK, MarketUtils.getNetworkType().type);
        analyticParam.add(INTERNATIONAL, Integer.valueOf(AppConfig.APP_TYPE));
        analyticParam.add(MIUI_VERSION, Client.getMiuiVersion());
        analyticParam.add(INSTALL_DAY, Integer.valueOf(Client.getInstallElapseDay()));
        analyticParam.add(LAUNCH_DAY, Integer.valueOf(Client.getFirstLaunchElapseDay()));
        analyticParam.add(PAGE_CONFIG_VERSION,
                Long.valueOf(PageConfig.get().versionCode));
        analyticParam.add(WEB_RES_VERSION, Integer.valueOf(
                WebResourceManager.getManager().getWebResVersion()));
        analyticParam.add(AnalyticParams.CLIENT_CONFIG_VERSION,
                Integer.valueOf(ClientConfig.get().versionCode));
        // The bottom tab is always shown
        analyticParam.add(USE_BOTTOM_TAB, Boolean.TRUE);
        // The source-package chain is added only when valid; otherwise the "sourcePackageChain"
        // key is absent rather than empty.
        if (SourcePackageUtil.Companion.isSourcePackageChainValid()) {
            analyticParam.add("sourcePackageChain",
                    SourcePackageUtil.Companion.getSourcePackageChain());
        }
        // Elder mode is recorded as "ext_apm_isElderMode" = "true" only when active; when it is
        // off the key is left out instead of holding "false".
        if (ElderChecker.INSTANCE.isElderMode()) {
            analyticParam.addExt(IS_ELDER_MODE, true);
        }
        // Unlike the elder-mode flag, this is added on every call, under
        // "ext_apm_appForegroundAgain", whenever the returned value is non-null.
        analyticParam.addExt("appForegroundAgain", MarketApp.isAppForegroundAgain());
        return analyticParam;
    }

    /**
     * Returns the replacement from keyMapping, or the key unchanged when it has none; null passes
     * through as null. Example: "ext" becomes "ex", "pos" stays "pos". Only writes are mapped: get
     * and remove use the key as given, so an entry written with AD_EXT must be read back with
     * AD_EX.
     */
    private static String mapKey(String key) {
        return key != null && keyMapping.containsKey(key) ? keyMapping.get(key) : key;
    }

    /**
     * Returns an empty instance without the common fields; commonParams is the factory that adds
     * them.
     */
    public static AnalyticParams newInstance() {
        return new AnalyticParams();
    }

    /**
     * Shorthand for add with toString true, so the value is stored as its string form.
     */
    public AnalyticParams add(String key, Object value) {
        return add(key, value, true);
    }

    /**
     * Copies each entry through add with toString true; a null map leaves this unchanged.
     */
    public AnalyticParams addAll(Map<String, ?> params) {
        return addAll(params, true);
    }

    /**
     * Shorthand for addExt with toString true.
     */
    public AnalyticParams addExt(String key, Object value) {
        return addExt(key, value, true);
    }

    /**
     * Shorthand for addMultiExt with toString true.
     */
    public AnalyticParams addMultiExt(Map<String, ?> params) {
        return addMultiExt(params, true);
    }

    /**
     * Returns the live backing map, not a copy; its keys are already renamed and prefixed, e.g.
     * "ex" and "ext_apm_foo".
     */
    public Map<String, Object> asMap() {
        return wrapped;
    }

    /**
     * Looks the key up as given, without mapKey, and returns the stored value's toString, or null
     * when nothing is stored. A value kept as an object via toString false is still turned into a
     * string here.
     */
    public String get(String key) {
        return wrapped.get(key) != null ? wrapped.get(key).toString() : null;
    }

    /**
     * False when no RefInfo has been set; otherwise the answer comes from the RefInfo.
     */
    public boolean isExposed() {
        return refInfo != null && refInfo.isExposed();
    }

    /**
     * Removes by the exact stored key; neither mapKey nor the EXT_APM prefix is applied, so
     * removing an ext entry takes the full "ext_apm_" key.
     */
    public Object remove(String key) {
        return wrapped.remove(key);
    }

    /**
     * Silently ignored until setRefInfo has supplied a RefInfo, so the order is setRefInfo first,
     * then setExposed.
     */
    public void setExposed(boolean isExposed) {
        if (refInfo != null) {
            refInfo.setExposed(isExposed);
        }
    }

    /**
     * Replaces any earlier RefInfo; passing null makes isExposed false again and setExposed a
     * no-op.
     */
    public void setRefInfo(RefInfo refInfo) {
        this.refInfo = refInfo;
    }

    /**
     * Core writer behind the other add overloads and addAll. A null value is skipped, so it
     * neither stores null nor removes an existing entry under that key; a non-null value
     * overwrites. Returns this for chaining.
     */
    public AnalyticParams add(String key, Object value, boolean toString) {
        if (value != null) {
            // toString true stores value.toString(), e.g. Integer 7 becomes "7"; false keeps the
            // object itself, which get(key, false) returns unchanged.
            if (toString) {
                wrapped.put(mapKey(key), value.toString());
            } else {
                wrapped.put(mapKey(key), value);
            }
        }
        return this;
    }

    /**
     * Each entry goes through add, so renaming, null-skipping and overwriting apply per entry;
     * entries follow the given map's iteration order, which decides the survivor when two source
     * keys map to one stored key, such as "ext" and "ex".
     */
    public AnalyticParams addAll(Map<String, ?> params, boolean toString) {
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                add(entry.getKey(), entry.getValue(), toString);
            }
        }
        return this;
    }

    /**
     * Same as add except the stored key is EXT_APM plus the mapped key: "ext" becomes
     * "ext_apm_ex", and a null key becomes "ext_apm_null" through string concatenation.
     */
    public AnalyticParams addExt(String key, Object value, boolean toString) {
        if (value != null) {
            if (toString) {
                wrapped.put(EXT_APM + mapKey(key), value.toString());
            } else {
                wrapped.put(EXT_APM + mapKey(key), value);
            }
        }
        return this;
    }

    /**
     * Runs addExt on each entry, prefixing every key; a null map returns this unchanged.
     */
    public AnalyticParams addMultiExt(Map<String, ?> params, boolean toString) {
        if (params == null) {
            return this;
        }
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            addExt(entry.getKey(), entry.getValue(), toString);
        }
        return this;
    }

    /**
     * toString true behaves like get(key); false returns the stored object as is, which is already
     * a String for anything written with toString true.
     */
    public Object get(String key, boolean toString) {
        if (toString) {
            return get(key);
        }
        return wrapped.get(key);
    }

    /**
     * Merges another instance, storing its values as strings.
     */
    public AnalyticParams addAll(AnalyticParams params) {
        return addAll(params, true);
    }

    /**
     * Passes the other instance's stored keys through add again; keys written by add and addExt
     * come back unchanged, since "ex" and "ext_apm_..." have no entry in keyMapping. With toString
     * true, objects the other instance kept unconverted become strings here. A null argument is
     * ignored.
     */
    public AnalyticParams addAll(AnalyticParams params, boolean toString) {
        if (params != null) {
            addAll(params.asMap(), toString);
        }
        return this;
    }
}
