/*
 * Models one app entry from a store catalog, persisted in the "app" table, and keeps one shared
 * in-memory instance per appId through a process-wide AppInfoCache that is created on first use.
 * Server responses and database rows go through cacheOrUpdate, which merges only the fields the
 * incoming record actually carries into the cached instance and then notifies that instance's
 * weakly held update listeners. Static helpers fetch app details from the server, either blocking
 * and returning the parsed result or asynchronously through a callback. Install status is computed
 * lazily from the local-app manager and install checker, and recomputed when installed apps or
 * download tasks change.
 */
package com.xiaomi.appuniverse.model;

import com.litesuits.orm.db.enums.AssignType;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.component.componentbeans.AppTagBean;
import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.utils.SubscribeAndFollowTextUtilKt;
import com.xiaomi.appuniverse.data.DataParser;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.ui.InstallChecker;
import com.xiaomi.appuniverse.util.Algorithms;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.TimeUtils;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mapped by LiteOrm. The primary key is appId, which the code assigns itself rather than having
 * the database generate it. The class implements Cloneable, so clone() makes a shallow field copy.
 */
@Table("app")
public class AppInfo extends DatabaseModel implements Cloneable{
    /**
     * FAVORITED and UNFAVORITED are not final, so other code could reassign them at runtime.
     */
    public static int FAVORITED = 1;
    public static int UNFAVORITED = 2;
    /**
     * Has no initializer, so it holds 0. Both extraInfoChanged and updateExtraInfo treat favorite
     * == 0 as "no favorite value supplied" and keep the cached value.
     */
    public static int DEFAULT_FAVORITE;
    public static int DEFAULT_FAVORITE_TIME = -1;

    private static final String TAG = "AppInfo";
    /**
     * These are string level codes kept as constants. Nothing in this class reads them; they are
     * exposed for other code.
     */
    public static final String APP_INFO_LEVEL_WITHOUT_AD = "1";             //不返回广告
    public static final String APP_INFO_LEVEL_BASE_INFO_ONLY = "2";      //只用请求基本信息

    /**
     * isSystemAppInfo treats types 1, 2 and 3 as system types. The appType field defaults to 0,
     * while -1 (APP_TYPE_DEFAULT) marks an incoming record that carries no type, so updateBaseInfo
     * keeps the cached type in that case.
     */
    public static final int APP_TYPE_NORMAL = 0;
    public static final int APP_TYPE_MIUI_APP = 1;
    public static final int APP_TYPE_MIUI_SDK = 2;
    public static final int APP_TYPE_MIUI_MODULE = 3;

    public static final int APP_TYPE_DEFAULT = -1;
    /**
     * compatibilityRank starts at 0. A source record with rank 0 is treated as "not supplied" and
     * does not overwrite the cached rank.
     */
    public static final int COMPATIBILITY_RANK_DEFAULT = 0;

    /**
     * These are the values of suitableType. In merges, -1 (DEFAULT_SUTABLE_TYPE) means the
     * incoming record carries no suitability value.
     */
    public static final int APP_SUITABLE_TYPE_PHONE = 0;
    public static final int APP_SUITABLE_TYPE_PAD = 1;
    public static final int APP_SUITABLE_TYPE_PHONE_AND_PAD = 2;

    /**
     * These are level-1 category ids held in level1CategoryId. In this class only
     * CATEGORY1_ID_GAMES is consulted, by getAppInfoItemType.
     */
    public static final int CATEGORY1_ID_FINANCE = 1;
    public static final int CATEGORY1_ID_SOCIAL = 2;
    public static final int CATEGORY1_ID_TRAVEL = 3;
    public static final int CATEGORY1_ID_LIFE_STYLE = 4;
    public static final int CATEGORY1_ID_TOOLS = 5;
    public static final int CATEGORY1_ID_PHOTOGRAPHY = 6;
    public static final int CATEGORY1_ID_READING = 7;
    public static final int CATEGORY1_ID_SPORTS = 8;
    public static final int CATEGORY1_ID_SHOPPING = 9;
    public static final int CATEGORY1_ID_PRODUCTIVITY = 10;
    public static final int CATEGORY1_ID_NEWS = 11;
    public static final int CATEGORY1_ID_EDUCATION = 12;
    public static final int CATEGORY1_ID_ENTERTAINMENT = 13;
    public static final int CATEGORY1_ID_HEALTH = 14;
    public static final int CATEGORY1_ID_GAMES = 15;

    /**
     * These are bit flags combined in meteredUpdateFlag and tested with a bitwise AND. For
     * example, a flag of 6 (3G | 4G) allows metered auto-update on 3G and 4G but not on 2G.
     */
    public static final int FLAG_AUTO_UPDATE_IN_2G_NETWORK = 1;
    public static final int FLAG_AUTO_UPDATE_IN_3G_NETWORK = 1 << 1;
    public static final int FLAG_AUTO_UPDATE_IN_4G_NETWORK = 1 << 2;

    /**
     * The values below are whole codes held in autoUpdateFlag and compared with ==, not bits. -1
     * means the incoming record carries no flag, so the cached flag is kept during a merge.
     */
    public static final int DEFAULT_AUTO_UPDATE_FLAG = -1;
    public static final int FLAG_SKIP_AUTO_UPDATE = 3;
    public static final int FLAG_HIDE_AUTO_UPDATE = 1;
    public static final int FLAG_FORCE_AUTO_UPDATE = 2;
    public static final int FLAG_DELAY_AUTO_UPDATE = 4;
    public static final int FLAG_NOT_AUTO_UPDATE = 5;

    /**
     * In merges, -1 in meteredUpdateFlag means the incoming record carries no value and the cached
     * flags are kept.
     */
    public static final int DEFAULT_METERED_UPDATE_FLAG = -1;

    /**
     * rebootFlag defaults to 0 on a new object. An incoming -1 leaves the cached flag untouched,
     * and only the value 1 makes needReboot return true by itself.
     */
    public static final int DEFAULT_REBOOT_FLAG = -1;

    /**
     * needUploadChannelWhenUpdate() is true only when the field equals this value.
     */
    public static final int UPLOAD_CHANNEL_WHEN_UPDATE = 1;

    public static final String COLUMN_NAME_APP_ID = "app_id";
    public static final String COLUMN_NAME_PACKAGE_NAME = "package_name";

    /**
     * These DEFAULT_* values are sentinels meaning "field not present in this record".
     * updateBaseInfo and updateExtraInfo skip any source field equal to its sentinel, so a partial
     * record does not wipe cached data. For example, a source rating of -1.0 leaves a cached
     * rating of 4.5 unchanged.
     */
    public static final int DEFAULT_DIFF_SIZE = -1;
    public static final int DEFAULT_CATEGORY_ID = -1;
    public static final int DEFAULT_DOWNLOAD_COUNT = -1;
    public static final int DEFAULT_DOWNLOAD_TIME = -1;
    public static final long DEFAULT_EXPANSION_SIZE = -1L;
    public static final int DEFAULT_FITNESS = -1;
    /**
     * gameOpeningTime starts at this value. Because it is -1, getFormatOpeningTime returns an
     * empty string and isGameOpeningTime returns false for apps without an opening time.
     */
    public static int DEFAULT_GAME_OPENING_TIME = -1;
    public static String DEFAULT_MARKET_NAME = "";
    public static String DEFAULT_MARKET_TYPE = "";
    /**
     * isFromThirdPartMarket treats an empty marketType, or one equal to this value, as the
     * built-in market. Any other non-empty value routes the app to the third-party package map.
     */
    public static String DEFAULT_MARKET_TYPE_MIMARKET = "miappuniverse";
    public static final int DEFAULT_NEED_UPLOAD_CHANNEL = -1;
    public static final double DEFAULT_RATING = -1.0;
    public static final int DEFAULT_RATING_COUNT = -1;
    public static final int DEFAULT_SIZE = -1;
    public static String DEFAULT_STRING_EMPTY = "";
    public static final int DEFAULT_SUTABLE_TYPE = -1;
    public static final int DEFAULT_UNFITNESS_TYPE = -1;
    public static final int DEFAULT_UPDATE_PRIORITY = -1;
    public static final int DEFAULT_UPDATE_TIME = -1;
    public static final int DEFAULT_VERSION_CODE = -1;

    /**
     * These are candidate codes for the downloadable field. This class only stores, copies and
     * compares that field; it does not interpret the codes.
     */
    public static final int DOWNLOADABLE_OK = 0;
    public static final int DOWNLOADABLE_NO_SUBSCRIBE = 1;
    public static final int DOWNLOADABLE_INSTALLED_AUTO = 2;
    public static final int DOWNLOADABLE_INSTALLED_MANUAL = 3;
    public static final int DOWNLOADABLE_INSTALLED_AUTO_CLIENT = 4;
    public static final int DOWNLOADABLE_APP_INFO_NULL = 5;
    public static final int DOWNLOADABLE_SUBSCRIBE_AFTER_UNINSTALL = 6;
    public static final int DOWNLOADABLE_APP_VERSION_SAME = 7;
    public static final int DOWNLOADABLE_INSTALL_NOT_UNISTALL_RECORD = 8;

    /**
     * These are the updateApp values for cacheOrUpdate. Only UPDATE_APP_FROM_UPDATE lets
     * updateInfoChanged report a change, so the update-specific fields (majorUpdateType,
     * updateTags, notificationTitle, highlight) are merged only for records coming from an update
     * request.
     */
    public static final int UPDATE_APP_FROM_DEFAULT = -1;
    public static final int UPDATE_APP_FROM_UPDATE = 1;
    /**
     * isMajorUpdateType() compares majorUpdateType against this value.
     */
    public static final int UPDATE_APP_TYPE_MAJOR = 1;

    /**
     * This is a global list shared by every AppInfo, created lazily on first registration. Entries
     * are weak references, so registering does not keep a listener alive. A listener that is
     * garbage-collected is simply skipped when events fire.
     */
    private static CopyOnWriteArrayList<WeakReference<FavoriteChangeListener>> sFavoriteChangeListeners;

    /**
     * A WeakReference does not override equals, so addIfAbsent compares by identity and always
     * adds the new wrapper. Registering the same listener twice gives two entries and two
     * callbacks per event.
     */
    public static void addFavoriteListener(FavoriteChangeListener listener) {
        if (sFavoriteChangeListeners == null) {
            sFavoriteChangeListeners = new CopyOnWriteArrayList<>();
        }
        sFavoriteChangeListeners.addIfAbsent(new WeakReference<>(listener));
    }

    /**
     * If the listener is null or no list has been created yet, there is nothing to remove and the
     * call returns without doing anything.
     */
    public static void removeFavoriteListener(FavoriteChangeListener listener) {
        if (listener != null && sFavoriteChangeListeners != null) {
            Algorithms.removeWeakReference(sFavoriteChangeListeners, listener);
        }
    }

    /**
     * Reads the static list into a local first, so a list created concurrently is either seen
     * entirely or not at all. Iterating a CopyOnWriteArrayList walks a snapshot, so listeners
     * added or removed inside a callback do not affect this pass.
     */
    public void onAddFavorite() {
        CopyOnWriteArrayList<WeakReference<FavoriteChangeListener>> listeners = sFavoriteChangeListeners;
        if (listeners == null) {
            return;
        }
        // Each registered listener is called synchronously on the caller's thread. References
        // whose listener has been collected are skipped.
        for (WeakReference<FavoriteChangeListener> reference : listeners) {
            if (reference.get() != null) {
                reference.get().onAddFavorite(this);
            }
        }
    }

    /**
     * This mirrors onAddFavorite, but dispatches onCancelFavorite to the same global list.
     */
    public void onCancelFavorite() {
        CopyOnWriteArrayList<WeakReference<FavoriteChangeListener>> listeners = sFavoriteChangeListeners;
        if (listeners == null) {
            return;
        }
        for (WeakReference<FavoriteChangeListener> reference : listeners) {
            if (reference.get() != null) {
                reference.get().onCancelFavorite(this);
            }
        }
    }

    /**
     * These callbacks receive the AppInfo whose onAddFavorite or onCancelFavorite method was
     * called. They run on the thread that made that call.
     */
    public interface FavoriteChangeListener {
        void onAddFavorite(AppInfo appInfo);

        void onCancelFavorite(AppInfo appInfo);
    }

    /**
     * onStatusUpdate fires from updateStatus, startUpgradeUpdateStatus and cacheOrUpdate.
     * onContentUpdate fires only from cacheOrUpdate, when merged data actually changed. Listeners
     * are registered per instance through addUpdateListener.
     */
    public interface AppInfoUpdateListener {
        void onStatusUpdate(AppInfo appInfo);

        void onContentUpdate(AppInfo appInfo);
    }

    /**
     * Delivered by performGetAppInfoFromServer. errorCode 0 comes with a parsed appInfo; -2 comes
     * with a null appInfo for any network failure or a response without an "app" object.
     */
    public static class GetAppInfoResponse {
        public final int errorCode;

        public final AppInfo appInfo;

        public GetAppInfoResponse(int errorCode, AppInfo appInfo) {
            this.errorCode = errorCode;
            this.appInfo = appInfo;
        }
    }

    /**
     * Uses UPDATE_APP_FROM_DEFAULT, so update-only fields such as updateTags and highlight are
     * never merged through this overload.
     */
    public static AppInfo cacheOrUpdate(AppInfo appInfo) {
        return cacheOrUpdate(appInfo, UPDATE_APP_FROM_DEFAULT);
    }

    /**
     * Keeps the first instance seen for an appId. If one is already cached, that instance is
     * returned and the argument is discarded, so callers must use the return value.
     */
    public static AppInfo cache(AppInfo appInfo) {
        return getAppInfoCache().cache(appInfo);
    }

    /**
     * Merges non-sentinel fields of appInfo into the canonical cached instance and returns that
     * instance, which is usually a different object from the argument.
     */
    public static AppInfo cacheOrUpdate(AppInfo appInfo, int updateApp) {
        return getAppInfoCache().cacheOrUpdate(appInfo, updateApp);
    }

    /**
     * Looks only in memory and never touches the database, so it returns null for an app that has
     * not been cached yet in this process.
     */
    public static AppInfo getFromMemory(String appId) {
        return getAppInfoCache().get(appId, false);
    }

    /**
     * Falls back to one database lookup per appId when the app is not in memory. A miss is
     * remembered, so later calls for the same id will not query the database again.
     */
    public static AppInfo get(String appId) {
        return getAppInfoCache().get(appId, true);
    }

    public static AppInfo getByPackageName(String pkgName) {
        return getByPackageName(pkgName, true);
    }

    /**
     * With fromDb false, the lookup stays in memory. Third-party market apps are not returned
     * here; use getByPackageNameFromAllMarket for those.
     */
    public static AppInfo getByPackageName(String pkgName, boolean fromDb) {
        return getAppInfoCache().getByPackageName(pkgName, fromDb);
    }

    public static AppInfo getByPackageNameFromAllMarket(String pkgName) {
        return getAppInfoCache().getByPackageNameFromAllMarket(pkgName);
    }

    /**
     * Resolves each id through get (memory first, then database), keeps the input order, and drops
     * ids that resolve to nothing. For example, ids [a, b, c] where b is unknown yield [A, C]. The
     * input list must not be null.
     */
    public static List<AppInfo> convertIdListToAppList(List<String> idList) {
        List<AppInfo> retList = CollectionUtils.newArrayList(new AppInfo[0]);
        for(String appId : idList) {
            AppInfo value = get(appId);
            if (value != null) {
                retList.add(value);
            }
        }
        return retList;
    }

    /**
     * Maps each app to its appId, one entry per element in the same order, so duplicate apps
     * produce duplicate ids.
     */
    public static List<String> convertAppListToIdList(List<AppInfo> appList) {
        List<String> idList = CollectionUtils.newArrayList(new String[0]);
        for(AppInfo appInfo : appList) {
            idList.add(appInfo.appId);
        }
        return idList;
    }

    /**
     * Blocking call with no extra parameters. It returns null on network failure, on a non-OK
     * response, or when parsing yields nothing.
     */
    public static AppInfo getFromServer(String appId, String pkgName) {
        return getFromServer(appId, pkgName, null);
    }

    /**
     * Starts an asynchronous lookup by appId only. The Connection is returned so the caller keeps
     * a handle on the in-flight request. The parsed result is handed to the callback and is not
     * cached by this class.
     */
    public static Connection getFromServerById(String appId, Map<String, ?> params, ResultCallback<GetAppInfoResponse> callback) {
        Connection conn = buildGetAppInfoConnection(appId, null, params);
        performGetAppInfoFromServer(conn, callback);
        return conn;
    }
    
    /**
     * This is the asynchronous lookup by package name. Unlike the id variant, it gives the caller
     * no handle on the request.
     */
    public static void getFromServerByPkgName(String pkgName, Map<String, String> params, ResultCallback<GetAppInfoResponse> callback) {
        Connection conn = buildGetAppInfoConnection(null, pkgName, params);
        performGetAppInfoFromServer(conn, callback);
    }

    /**
     * The callback must not be null: it is always invoked exactly once per response, with either a
     * parsed app (code 0) or the fallback (code -2).
     */
    private static void performGetAppInfoFromServer(Connection conn, final ResultCallback<GetAppInfoResponse> callback) {
        conn.requestAsync(new ResultCallback<Connection.Response>() {
            @Override
            public void onResult(Connection.Response result) {
                GetAppInfoResponse response = null;
                if (result.errorCode == Connection.NetworkError.OK) {
                    // Only the nested "app" object is parsed, using DataParser.getApp. The
                    // synchronous path instead passes the whole response to
                    // DataParser.getAppDetail.
                    JSONObject app = result.getResponseAsJSON().optJSONObject("app");
                    if (app != null) {
                        response = new GetAppInfoResponse(0, DataParser.getApp(app));
                    }
                }
                if (response == null) {
                    response = new GetAppInfoResponse(-2, null);
                }
                callback.onResult(response);
            }
        });
    }

    /**
     * Passes a null ref, so the built request never carries a "ref" parameter.
     */
    private static Connection buildGetAppInfoConnection(String appId, String packageName, Map<String, ?> params) {
        return buildGetAppInfoConnection(appId, packageName, null, params);
    }

    /**
     * Turns the IOException from a network error into a logged null. Callers therefore cannot tell
     * a network failure from a missing app; use getFromServerOrThrowException when that matters.
     */
    public static AppInfo getFromServer(String appId, String pkgName, Map<String, String> params) {
        try {
            return getFromServerOrThrowException(appId, pkgName, params);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    // 如果遇到 NETWORK_ERROR，就会抛出 IOException
    public static AppInfo getFromServerOrThrowException(String appId, String pkgName, Map<String, String> params) throws IOException {
        // Same behaviour, with ref left null.
        return getFromServerOrThrowException(appId, pkgName, null, params);
    }

    /**
     * Blocks on requestJSON. An OK response is parsed with DataParser.getAppDetail (which may
     * still return null). NETWORK_ERROR throws IOException. Any other error code returns null
     * without throwing.
     */
    public static AppInfo getFromServerOrThrowException(String appId, String pkgName, String ref,
                                                        Map<String, String> params) throws IOException {
        AppInfo ret = null;
        Connection conn = buildGetAppInfoConnection(appId, pkgName, ref, params);
        Connection.NetworkError net = conn.requestJSON();
        if (net == Connection.NetworkError.OK) {
            ret = DataParser.getAppDetail(conn.getResponse());
        } else if (net == Connection.NetworkError.NETWORK_ERROR) {
            throw new IOException("network error when get appInfo from server");
        }
        return ret;
    }

    /**
     * If params has a non-empty "marketType", the third-party detail URL is used with appId as the
     * builder argument, and packageName, ref and versionCode are not added. Otherwise the regular
     * app-info URL receives appId, packageName, an optional ref, and the installed versionCode. In
     * both branches all caller params, including marketType itself, are appended.
     */
    private static Connection buildGetAppInfoConnection(String appId, String packageName, String ref,
                                                        Map<String, ?> params){
        Object thirdPartType = null;
        if (params != null) {
            // marketType is read as an Object and checked through toString, so a value of any type
            // counts when its text is non-empty.
            thirdPartType = params.get("marketType");
        }
        Connection conn;
        if (thirdPartType != null && !TextUtils.isEmpty(thirdPartType.toString())) {
            conn = ConnectionBuilder.newBuilder(Constants.THIRD_PART_APP_DETAIL_URL, appId).newConnection();
        } else {
            conn = ConnectionBuilder.newConnection(Constants.APP_INFO_URL);
            conn.getParameter().add("appId", appId);
            conn.getParameter().add("packageName", packageName);
            if (!TextUtils.isEmpty(ref)) {
                conn.getParameter().add("ref", ref);
            }
            if (!TextUtils.isEmpty(packageName)) {
                // versionCode is sent only when packageName is given and the package is found
                // locally. The lookup passes true as its second argument.
                LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(packageName, true);
                if (localAppInfo != null) {
                    conn.getParameter().add("versionCode", localAppInfo.versionCode);
                }
            }
        }
        // Caller parameters are added after the built-in ones.
        conn.getParameter().addMultiParams(params);
        return conn;
    }

    /**
     * Builds a new instance and assigns fields one by one. List and map fields such as screenShot,
     * categoryNames, extraData and traceParams are shared with the source by reference, not
     * duplicated. Fields not assigned here keep their constructor defaults in the copy, for
     * example status, the listener sets, expansionSize, seniorsApk, ecologicalAppType, lvl2TagType
     * and the dynamic-icon display flags.
     */
    public static AppInfo copy(AppInfo info) {
        AppInfo appInfo = new AppInfo();
        appInfo.appId = info.appId;
        appInfo.appType = info.appType;
        appInfo.packageName = info.packageName;
        appInfo.displayName = info.displayName;
        appInfo.versionCode = info.versionCode;
        appInfo.versionName = info.versionName;
        appInfo.developer = info.developer;
        appInfo.iconUrl = info.iconUrl;
        appInfo.dynamicIconUrl = info.dynamicIconUrl;
        appInfo.hdIcon = info.hdIcon;
        appInfo.rating = info.rating;
        appInfo.price = info.price;
        appInfo.size = info.size;
        appInfo.sizeV2 = info.sizeV2;
        appInfo.updateTime = info.updateTime;
        appInfo.signature = info.signature;
        appInfo.level1CategoryId = info.level1CategoryId;
        appInfo.description = info.description;
        appInfo.changeLog = info.changeLog;
        appInfo.developerId = info.developerId;
        appInfo.ratingCount = info.ratingCount;
        appInfo.web = info.web;
        appInfo.fitness = info.fitness;
        appInfo.unfitnessType = info.unfitnessType;
        appInfo.downloadDisable = info.downloadDisable;
        appInfo.isSystemApp = info.isSystemApp;
        appInfo.isMajorUpdate = info.isMajorUpdate;
        appInfo.tipsMessage = info.tipsMessage;
        appInfo.appSource = info.appSource;
        appInfo.category = info.category;
        appInfo.screenShot = info.screenShot;
        appInfo.downloadTime = info.downloadTime;
        appInfo.permission = info.permission;
        appInfo.suitableType = info.suitableType;
        appInfo.updateSource = info.updateSource;
        appInfo.videoId = info.videoId;
        appInfo.videoUrl = info.videoUrl;
        appInfo.videoUrlExpiresTime = info.videoUrlExpiresTime;
        appInfo.introWord = info.introWord;
        appInfo.appPrivacy = info.appPrivacy;
        appInfo.privacyUrl = info.privacyUrl;
        appInfo.showExtraInfo = info.showExtraInfo;
        appInfo.showPrivacy = info.showPrivacy;
        appInfo.autoUpdateFlag = info.autoUpdateFlag;
        appInfo.meteredUpdateFlag = info.meteredUpdateFlag;
        appInfo.forCarrier = info.forCarrier;
        appInfo.needUploadChannelWhenUpdate = info.needUploadChannelWhenUpdate;
        appInfo.marketType = info.marketType;
        appInfo.marketName = info.marketName;
        appInfo.updatePriority = info.updatePriority;
        appInfo.installPosition = info.installPosition;
        appInfo.clickType  = info.clickType;
        appInfo.clickUrl = info.clickUrl;
        appInfo.clickIntent = info.clickIntent;
        appInfo.isIntlGame = info.isIntlGame;
        appInfo.ext = info.ext;
        appInfo.ads = info.ads;
        appInfo.viewMonitorUrl = info.viewMonitorUrl;
        appInfo.clickMonitorUrl = info.clickMonitorUrl;
        appInfo.gameOpeningTime = info.gameOpeningTime;
        appInfo.outerTraceId = info.outerTraceId;
        appInfo.userSubScribeTime = info.userSubScribeTime;
        appInfo.apkChannel = info.apkChannel;
        appInfo.abTestRelease = info.abTestRelease;
        appInfo.extraMIUIIsRemovable = info.extraMIUIIsRemovable;
        appInfo.extraData = info.extraData;
        appInfo.v2DetailUiConfig = info.v2DetailUiConfig;
        appInfo.period = info.period;
        appInfo.detailClassification = info.detailClassification;
        appInfo.favorite = info.favorite;
        appInfo.rebootFlag = info.rebootFlag;
        appInfo.dependencies = info.dependencies;
        appInfo.favoriteTime = info.favoriteTime;
        appInfo.compatibilityRank = info.compatibilityRank;
        appInfo.compatibilityType = info.compatibilityType;
        appInfo.compatibilityDesc = info.compatibilityDesc;
        appInfo.unfitnessDesc = info.unfitnessDesc;
        appInfo.hasPrivacyRisk = info.hasPrivacyRisk;
        appInfo.privacyRiskMessage = info.privacyRiskMessage;
        appInfo.privacyRiskUrl = info.privacyRiskUrl;
        appInfo.lvl2TagName = info.lvl2TagName;
        appInfo.thirdpartDownloadInfo = info.thirdpartDownloadInfo;
        appInfo.extraDescription = info.extraDescription;
        appInfo.diffSize = info.diffSize;
        appInfo.source = info.source;
        appInfo.categoryNames = info.categoryNames;
        appInfo.retrieveSource = info.retrieveSource;
        appInfo.adsTagId = info.adsTagId;
        appInfo.adId = info.adId;
        appInfo.appCategoryType = info.appCategoryType;
        appInfo.downloadCount = info.downloadCount;
        appInfo.appTags = info.appTags;
        appInfo.openLinkGrantCode = info.openLinkGrantCode;
        appInfo.publishType = info.publishType;
        appInfo.keyword = info.keyword;
        appInfo.referrer = info.referrer;
        appInfo.subscribeState = info.subscribeState;
        appInfo.isSubscribed = info.isSubscribed;
        appInfo.subscribeTextStyle = info.subscribeTextStyle;
        appInfo.detailInfo = info.detailInfo;
        appInfo.downloadable = info.downloadable;
        appInfo.isForbidDownloadOnChild = info.isForbidDownloadOnChild;
        appInfo.traceParams = info.traceParams;
        appInfo.ageLimitLevel = info.ageLimitLevel;
        appInfo.highlight = info.highlight;
        appInfo.notificationTitle = info.notificationTitle;
        appInfo.updateTags = info.updateTags;
        appInfo.majorUpdateType = info.majorUpdateType;
        appInfo.isImportantUpdate = info.isImportantUpdate;
        appInfo.isBanPlayWhileDownload = info.isBanPlayWhileDownload;
        return appInfo;
    }

    /**
     * Returns true when clickType is exactly "intent" or "url". The comparison is called on the
     * literal, so a null clickType just gives false.
     */
    public boolean isGpApp() {
        return "intent".equals(clickType) || "url".equals(clickType);
    }

    /**
     * Checks for the "sys-" prefix on appId. A fresh instance has appId "" and therefore returns
     * false.
     */
    public boolean isSystem() {
        return appId.startsWith("sys-");
    }

    public boolean isRemovableApp() {
        return extraMIUIIsRemovable;
    }

    // 是否为广告。必要字段包括 ads，nullValue 也会被认定为 false。
    public boolean isADApp() {
        // ads must be exactly "1". Any other value, including "true" or "01", counts as not an ad.
        return !TextUtils.isEmpty(ads) && ads.equals("1");
    }

    // 允许被安装或更新
    public boolean canInstallOrUpdate() {
        // Uses the strict rule: the server version must be newer than the installed one.
        return canInstallOrUpdate(false);
    }

    // 允许被安装或更新
    public boolean canInstallOrUpdate(boolean allowSameVersion) {
        // If the package is not installed, the answer is always yes. Otherwise the installed and
        // server version codes are compared. For example, with local 10 and server 10, the strict
        // form returns false and allowSameVersion returns true; with local 11 and server 10, both
        // return false.
        LocalAppInfo localInfo = LocalAppManager.getManager().getLocalAppInfo(packageName);
        if (localInfo == null) {
            return true;
        }
        if (allowSameVersion) {
            return localInfo.versionCode <= versionCode;
        }
        return localInfo.versionCode < versionCode;
    }

    /**
     * appType 0 (normal) and -1 (unset) both give false.
     */
    public boolean isSystemAppInfo() {
        return appType == APP_TYPE_MIUI_APP ||
                appType == APP_TYPE_MIUI_SDK ||
                appType == APP_TYPE_MIUI_MODULE;
    }

    /**
     * Reports true only when all of these hold: the server offers a positive diffSize, the package
     * is installed with a non-empty sourceDir, and the long stored in PrefUtils under the package
     * name differs from the installed versionCode. For example, a stored 120 with installed 120
     * gives false; a stored 0 with installed 120 gives true.
     */
    public boolean needDeltaUpdate() {
        if (diffSize <= 0) {
            return false;
        }
        LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(packageName);
        if (null == localAppInfo || TextUtils.isEmpty(localAppInfo.sourceDir)) {
            return false;
        }

        if (PrefUtils.getLong(localAppInfo.packageName) != localAppInfo.versionCode) {
            return true;
        }
        return false;
    }

    /**
     * 判断服务器返回的应用的状态。注意，不包括本地状态。
     */
    public boolean isQuickGame() {
        // publishType defaults to -1, so an app whose record carried no publish type matches none
        // of these three checks.
        return publishType == 90L;
    }

    /**
     * 判断服务器返回的应用的状态。注意，不包括本地状态。
     */
    public boolean isQuickApp() {
        return publishType == 91L;
    }

    /**
     * 判断服务器返回的应用的状态。注意，不包括本地状态。
     */
    public boolean isCloudGame() {
        return publishType == 93L;
    }

    /**
     * Returns true only when the server signature is non-empty, the package is installed, the
     * local signature MD5 string is non-empty, the debug skip flag is off, and the local string
     * does not contain the server signature. The match is a substring test, so the server value
     * appearing anywhere in the local string counts as consistent.
     */
    public boolean isSignatureInconsistent() {
        if (TextUtils.isEmpty(signature)) {
            // The missing-signature log is suppressed for third-party market apps.
            if (!isFromThirdPartMarket()) {
                Log.e(TAG, "isSignatureInconsistent: appInfo.signature is empty");
            }
            return false;
        }
        LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(packageName, true);
        if (null == localAppInfo) {
            return false;
        }

        String signatureMD5 = localAppInfo.getSignatureMD5();
        if (TextUtils.isEmpty(signatureMD5)) {
            Log.e(TAG, "isSignatureInconsistent: localAppInfo.signatureMD5 is empty");
            return false;
        }

        if (MarketUtils.DEBUG_SKIP_SIGN_CHECK) {
            return false;
        }

        return !signatureMD5.contains(signature);
    }

    public boolean isDownloadDisable() {
        return downloadDisable;
    }

    /**
     * An unmetered ("free") network always allows auto-update. On a metered network, the current
     * carrier must equal forCarrier, and the bit for the current network generation must be set in
     * meteredUpdateFlag. For example, a flag of 4 allows 4G only. Any other network type returns
     * false.
     */
    public boolean canAutoUpdateInCurrentNetwork() {
        if (ConnectivityManagerCompat.isFreeNetworkConnected()) {
            return true;
        }

        if (TextUtils.equals(forCarrier, Client.getCarrierWithRefresh())) {
            switch (ConnectivityManagerCompat.getNetworkType()) {
                case TYPE_4G:
                    return (meteredUpdateFlag & FLAG_AUTO_UPDATE_IN_4G_NETWORK) != 0;
                case TYPE_3G:
                    return (meteredUpdateFlag & FLAG_AUTO_UPDATE_IN_3G_NETWORK) != 0;
                case TYPE_2G:
                    return (meteredUpdateFlag & FLAG_AUTO_UPDATE_IN_2G_NETWORK) != 0;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * screenShot, permission and changeLog are dereferenced directly, so they must not be null.
     * Only description goes through the empty-or-null helper.
     */
    public boolean hasExtra() {
        if (!TextUtils.isEmpty(description) ||
                (!screenShot.isEmpty()) ||
                (!permission.isEmpty()) ||
                (!changeLog.isEmpty())) {
            return true;
        }
        return false;
    }

    /**
     * Force-update (2) also hides the entry, in addition to hide (1). The debug flag turns hiding
     * off entirely.
     */
    public boolean shouldHideAutoUpdate() {
        if (MarketUtils.DEBUG_IGNORE_HIDE_UPDATE) {
            return false;
        }
        return autoUpdateFlag == FLAG_FORCE_AUTO_UPDATE || autoUpdateFlag == FLAG_HIDE_AUTO_UPDATE;
    }

    public boolean shouldForceAutoUpdate() {
        return autoUpdateFlag == FLAG_FORCE_AUTO_UPDATE;
    }

    public boolean shouldDelayAutoUpdate() {
        return autoUpdateFlag == FLAG_DELAY_AUTO_UPDATE;
    }

    public boolean shouldNotAutoUpdate() {
        return autoUpdateFlag == FLAG_NOT_AUTO_UPDATE;
    }

    /**
     * An empty marketType or the built-in market constant means the app belongs to the main
     * market.
     */
    public boolean isFromThirdPartMarket() {
        return !TextUtils.isEmpty(marketType) && !marketType.equals(DEFAULT_MARKET_TYPE_MIMARKET);
    }

    public boolean needUploadChannelWhenUpdate() {
        return needUploadChannelWhenUpdate == UPLOAD_CHANNEL_WHEN_UPDATE;
    }

    /**
     * True if this app's own flag is 1, or if any dependency appId resolves through AppInfo.get
     * and itself needs a reboot. The check recurses into dependencies of dependencies.
     * Dependencies that cannot be resolved are ignored.
     */
    public boolean needReboot() {
        if (rebootFlag == 1) {
            return true;
        }
        if (!CollectionUtils.isEmpty(dependencies)) {
            for (String dep : dependencies) {
                AppInfo app = AppInfo.get(dep);
                if (app != null && app.needReboot()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts an app as "game" when appCategoryType is 1 or the level-1 category is games.
     * getItemType, used for tracking, checks only appCategoryType. For example, level1CategoryId
     * 15 with appCategoryType 0 gives "game" here but "app" in the tracking map.
     */
    public String getAppInfoItemType(){
        String type = "app";
        if (appCategoryType == 1 || level1CategoryId == CATEGORY1_ID_GAMES) {
            type = "game";
        }
        return type;
    }

    /**
     * Builds the tracking parameter map from this app's fields. traceParams are put last, so any
     * key they share with the built-in keys overrides the built-in value.
     */
    public NonNullMap<String, Object> getOneTrackParam() {
        NonNullMap<String, Object> map = new NonNullMap<>(new HashMap<String, Object>());
        map.put("item_id", appId);
        map.put("item_name", displayName);
        map.put("package_name", packageName);
        // category takes the first name. subcategory takes the second name, or repeats the first
        // when there is only one. For example, [Tools, Cleaner] gives Tools and Cleaner, while
        // [Tools] gives Tools twice.
        if (!categoryNames.isEmpty()) {
            map.put("category", categoryNames.get(0));
            map.put("subcategory", categoryNames.size() > 1 ? categoryNames.get(1) : categoryNames.get(0));
        }
        map.put("company", developer);
        map.put("tag_id", adsTagId);
        map.put("ad_id", adId);
        if (!TextUtils.isEmpty(apkChannel)) {
            map.put("apk_channel", apkChannel);
        }
        map.put("item_type", getItemType());
        map.put("recall_name", retrieveSource);
        map.put("tags", getTags());
        // "dynamic" requires both display flags and a non-empty dynamicIconUrl, the same rule as
        // getDynamicIconByConfig.
        map.put("icon_type", isNeedShowDynamicIcon() ? "dynamic" : "static");
        if(null != traceParams){
            map.putAll(traceParams);
        }
        return map;
    }

    private String getItemType() {
        return appCategoryType == 1 ? "game" : "app";
    }

    /**
     * Joins tag names with commas, then cuts the trailing comma. For example, tags A and B become
     * "A,B". When detailInfo parses as JSON with hasGoldLabel true, a fixed label is added as a
     * further entry. With no tags the result is "", even if the label flag is set.
     */
    private String getTags() {
        if (!CollectionUtils.isEmpty(appTags)) {
            StringBuilder stringBuilder = new StringBuilder();
            for (AppTagBean bean : appTags) {
                stringBuilder.append(bean.getTagName()).append(",");
            }
            // The substring check skips JSON parsing for most apps. If detailInfo is not valid
            // JSON, the error is printed and the label is left out.
            if (detailInfo != null && detailInfo.contains("hasGoldLabel")) {
                try {
                    if (new JSONObject(detailInfo).optBoolean("hasGoldLabel")) {
                        stringBuilder.append("金标认证").append(",");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return stringBuilder.substring(0, stringBuilder.length() - 1);
        } else {
            return "";
        }

    }

    /**
     * Any non-zero level counts as age-limited, including negative values.
     */
    public boolean isAgeLimitApp() {
        return ageLimitLevel != 0;
    }

    public void setAgeLimitLevel(int ageLimitLevel) {
        this.ageLimitLevel = ageLimitLevel;
    }

    /**
     * Only a positive opening time is formatted, using the install-time format string. The default
     * of -1 gives an empty string.
     */
    public String getFormatOpeningTime() {
        if (gameOpeningTime > 0) {
            return TimeUtils.formatTime(AppGlobals.getString(R.string.install_time_format), gameOpeningTime);
        }
        return "";
    }

    /**
     * True while the opening time is still in the future. gameOpeningTime is compared against
     * System.currentTimeMillis, so it is in epoch milliseconds.
     */
    public boolean isGameOpeningTime() {
        return gameOpeningTime > System.currentTimeMillis();
    }

    /**
     * Reads the status field directly instead of calling getStatus, so an instance whose status
     * was never computed reports false. When installing, the app counts as downloading only if a
     * DownloadInstallInfo exists for the package and is not paused.
     */
    public boolean isDownloading() {
        if (status == AppStatus.STATUS_INSTALLING) {
            DownloadInstallInfo dii = DownloadInstallInfo.get(packageName);
            return dii != null && !dii.isPaused();
        } else {
            return false;
        }
    }

    /**
     * A subscribed app (state 2) counts even if nothing is downloading.
     */
    public boolean isDownloadingOrSubscribed(){
        if(subscribeState == AppSubscribeState.SUBSCRIBED.getState()){
            return true;
        } else {
            return isDownloading();
        }
    }

    @Override
    public String toString() {
        return "{" + "packageName: " + packageName + ", appId: " + appId + "}";
    }

    /**
     * Holds the canonical AppInfo per appId. It also keeps two package-name indexes, one for the
     * main market and one for third-party markets, plus a package-to-all-instances list used to
     * push status changes. Two sets remember which ids and package names were already looked up in
     * the database. The single instance is registered with the local-app and download managers at
     * construction and is never unregistered.
     */
    public static class AppInfoCache {
        /**
         * The authoritative store. Every other map here points at instances held in this one.
         */
        private ConcurrentHashMap<String, AppInfo> mAppInfoCache = new ConcurrentHashMap<String, AppInfo>();
        /**
         * Records appIds already queried in the database, whether or not a row was found, so a
         * miss is not retried.
         */
        private Set<String> mDbCheckedAppIds = new HashSet<>();
        /**
         * Holds one main-market instance per package. The last instance indexed for a package
         * wins.
         */
        private Map<String, AppInfo> mPackageToAppInfoMap = new ConcurrentHashMap<String, AppInfo>();
        private Map<String, AppInfo> mThirdPartMarketPackageToAppInfoMap = new ConcurrentHashMap<String, AppInfo>();
        /**
         * Lists every cached instance sharing a package name, so install and download events can
         * refresh all of them. The lists are copy-on-write, so listeners can iterate them while
         * another thread appends.
         */
        private ConcurrentHashMap<String, List<AppInfo>> mPackageToAppListMap = CollectionUtils.newConconrrentHashMap();
        /**
         * Records package names already loaded from the database. The set is copy-on-write so the
         * unlocked contains check in getByPackageName reads a consistent state.
         */
        private CopyOnWriteArraySet<String> mDbCheckedPkgNames = new CopyOnWriteArraySet<>();
        private LocalAppManager mLocalAppManager;

        /**
         * Java runs all field initializers, including mUpdateListener and mTaskListener declared
         * below, before this constructor body, so the listeners registered here are already
         * non-null.
         */
        private AppInfoCache() {
            mLocalAppManager = LocalAppManager.getManager();
            mLocalAppManager.addUpdateListener(mUpdateListener);
            DownloadInstallManager.getManager().addTaskListener(mTaskListener);
        }

        /**
         * Any change to installed apps recomputes status, with a forced notify, on every cached
         * instance for the affected package. The bulk callbacks walk only the currently installed
         * apps, so a removed package is refreshed only through the per-app callbacks.
         */
        private LocalAppManager.LocalAppInfoUpdateListener mUpdateListener = new LocalAppManager.LocalAppInfoUpdateListener() {
            private void updateInstalledStatus(LocalAppInfo localAppInfo) {
                String packageName = localAppInfo.packageName;
                List<AppInfo> appList = getAppListByPackageName(packageName);
                if (!CollectionUtils.isEmpty(appList)) {
                    for (AppInfo app : appList) {
                        app.updateStatusAndNotify();
                    }
                }
            }

            @Override
            public void onListChanged(LocalAppInfo localAppInfo) {
                updateInstalledStatus(localAppInfo);
            }

            @Override
            public void onContentChanged(LocalAppInfo localAppInfo) {
                updateInstalledStatus(localAppInfo);
            }

            @Override
            public void onLocalInstalledLoaded() {
                for (LocalAppInfo localAppInfo : mLocalAppManager.getInstalledApps()) {
                    updateInstalledStatus(localAppInfo);
                }
            }

            @Override
            public void onListChanged() {
                for (LocalAppInfo localAppInfo : mLocalAppManager.getInstalledApps()) {
                    updateInstalledStatus(localAppInfo);
                }
            }

            @Override
            public void onContentChanged() {
                for (LocalAppInfo localAppInfo : mLocalAppManager.getInstalledApps()) {
                    updateInstalledStatus(localAppInfo);
                }
            }
        };

        /**
         * Task start and success recompute status and notify only if it changed. Failure forces a
         * notify, so listeners hear about it even when the status stays the same. Resume and pause
         * do nothing here.
         */
        private DownloadInstallManager.TaskListener mTaskListener = new DownloadInstallManager.TaskListener() {
            @Override
            public void onTaskStart(String packageName) {
                List<AppInfo> appList = getAppListByPackageName(packageName);
                if (!CollectionUtils.isEmpty(appList)) {
                    for (AppInfo app : appList) {
                        app.updateStatus(false);
                    }
                }
            }

            @Override
            public void onTaskFail(String packageName, int errCode) {
                List<AppInfo> appList = getAppListByPackageName(packageName);
                if (!CollectionUtils.isEmpty(appList)) {
                    for (AppInfo app : appList){
                        app.updateStatus(true);
                    }
                }
            }

            @Override
            public void onTaskSuccess(String packageName) {
                List<AppInfo> appList = getAppListByPackageName(packageName);
                if (!CollectionUtils.isEmpty(appList)) {
                    for (AppInfo app : appList) {
                        app.updateStatus(false);
                    }
                }
            }

            @Override
            public void onResume(String packageName) {

            }

            @Override
            public void onPause(String packageName) {

            }
        };

        /**
         * Returns null for a package that has never been cached.
         */
        public List<AppInfo> getAppListByPackageName(String packageName) {
            return mPackageToAppListMap.get(packageName);
        }

        /**
         * Each element goes through cache(AppInfo), so an already cached id keeps its existing
         * instance and is not merged with the new one.
         */
        public void cache(List<AppInfo> appList) {
            if (CollectionUtils.isEmpty(appList)) {
                return;
            }

            for (AppInfo appInfo : appList) {
                cache(appInfo);
            }
        }

        /**
         * First writer wins. A new instance is indexed by package before it is published under its
         * id. For an existing id, the cached object is returned and the argument is ignored
         * entirely, with no merge and no notification.
         */
        public AppInfo cache(AppInfo appInfo) {
            if (appInfo == null) {
                return null;
            }
            String appId = appInfo.appId;
            if (!mAppInfoCache.containsKey(appId)) {
                addToPackageAppInfoMap(appInfo);
                mAppInfoCache.put(appId, appInfo);
                return appInfo;
            } else {
                return mAppInfoCache.get(appId);
            }
        }

        /**
         * Gets or creates the canonical instance, compares the base, extra and update field groups
         * against the incoming record, copies the changed groups, and notifies listeners. A
         * brand-new id starts from getTemp, which has only appId set and every other field at its
         * constructor default. Its first merge therefore usually reports a base change and copies
         * every non-sentinel field.
         */
        public AppInfo cacheOrUpdate(AppInfo srcAppInfo, int updateApp) {
            if (srcAppInfo == null) {
                return null;
            }

            AppInfo targetAppInfo = mAppInfoCache.get(srcAppInfo.appId);
            if (targetAppInfo == null) {
                targetAppInfo = getTemp(srcAppInfo.appId);
                mAppInfoCache.put(srcAppInfo.appId, targetAppInfo);
            }

            // The comparison happens before any copying, so the flag reflects the difference
            // against the previous state.
            boolean baseInfoChanged = baseInfoChanged(targetAppInfo, srcAppInfo);
            boolean extraInfoChanged = false;
            boolean updateInfoChanged = false;

            if (baseInfoChanged) {
                updateBaseInfo(srcAppInfo, targetAppInfo);
                // Each changed group triggers its own forced status notification. A record that
                // changes both base and extra data therefore sends onStatusUpdate twice here, and
                // again in the listener loops below.
                targetAppInfo.updateStatusAndNotify();
            }

            if (extraInfoChanged(targetAppInfo, srcAppInfo)) {
                extraInfoChanged = true;
                updateExtraInfo(srcAppInfo, targetAppInfo);
                targetAppInfo.updateStatusAndNotify();
            }

            // extraDescription is copied whenever the source has one, but on its own it never
            // counts as a change and triggers no notification.
            if (!TextUtils.isEmpty(srcAppInfo.extraDescription)) {
                targetAppInfo.extraDescription = srcAppInfo.extraDescription;
            }

            if (updateInfoChanged(srcAppInfo, targetAppInfo, updateApp)) {
                updateInfoChanged = true;
                // Once a change is detected, all four update fields are taken from the source as
                // they are, including null values.
                targetAppInfo.majorUpdateType = srcAppInfo.majorUpdateType;
                targetAppInfo.updateTags = srcAppInfo.updateTags;
                targetAppInfo.notificationTitle = srcAppInfo.notificationTitle;
                targetAppInfo.highlight = srcAppInfo.highlight;
                targetAppInfo.updateStatusAndNotify();
            }

            // The removable flag always follows the incoming record, with no sentinel check and no
            // notification.
            targetAppInfo.extraMIUIIsRemovable = srcAppInfo.extraMIUIIsRemovable;
            // Re-indexes under the current packageName and market. This is also the first time a
            // placeholder created above is indexed.
            addToPackageAppInfoMap(targetAppInfo);

            // Base listeners hear content changes only when base fields changed, and always get
            // both callbacks.
            if (baseInfoChanged && targetAppInfo.mBaseListeners != null) {
                if (MarketUtils.DEBUG) {
                    Log.v(TAG, "Base info of app " + targetAppInfo.packageName + " has changed, notify all listeners");
                }
                for (WeakReference<AppInfoUpdateListener> update : targetAppInfo.mBaseListeners) {
                    AppInfoUpdateListener updateListener = update.get();
                    if (updateListener != null) {
                        updateListener.onContentUpdate(targetAppInfo);
                        updateListener.onStatusUpdate(targetAppInfo);
                    }
                }
            }

            // 任何信息变化都会通知 extra 监听者
            if ((baseInfoChanged || extraInfoChanged || updateInfoChanged) && targetAppInfo.mExtraListeners != null) {
                if (MarketUtils.DEBUG) {
                    Log.v(TAG, "Extra info of app " + targetAppInfo.packageName + " has changed, notify all listeners");
                }
                for (WeakReference<AppInfoUpdateListener> update : targetAppInfo.mExtraListeners) {
                    AppInfoUpdateListener updateListener = update.get();
                    if (updateListener != null) {
                        updateListener.onContentUpdate(targetAppInfo);
                        updateListener.onStatusUpdate(targetAppInfo);
                    }
                }
            }

            // This is the canonical instance. Callers should keep it instead of srcAppInfo, which
            // is never stored.
            return targetAppInfo;
        }

        /**
         * The id is marked as checked before the query, so a miss is remembered. A later get for
         * the same id will not query the database again, even if the row has been written since. A
         * hit is cached through cache(), which keeps any instance another thread cached in the
         * meantime.
         */
        public AppInfo get(String appId, boolean queryFromDb) {
            if (TextUtils.isEmpty(appId)) {
                return null;
            }

            AppInfo ret = mAppInfoCache.get(appId);
            if (ret == null && queryFromDb && !mDbCheckedAppIds.contains(appId)) {
                synchronized (mDbCheckedAppIds) {
                    mDbCheckedAppIds.add(appId);
                    ret = Db.MAIN.queryByPrimaryKey(AppInfo.class, appId);
                    if (ret != null) {
                        cache(ret);
                    }
                }
            }
            return ret;
        }

        /**
         * Uses double-checked locking: the lock is taken only on a memory miss, and the set is
         * checked again inside so only one thread loads a package. Every row with that package
         * name is cached, then the map is re-read. If all rows belong to third-party markets, they
         * land in the other map and null is still returned.
         */
        public AppInfo getByPackageName(String packageName, boolean queryFromDb) {
            if (TextUtils.isEmpty(packageName)) {
                return null;
            }

            AppInfo ret = mPackageToAppInfoMap.get(packageName);
            if (ret == null && queryFromDb && !mDbCheckedPkgNames.contains(packageName)) {
                synchronized (mDbCheckedPkgNames) {
                    if (!mDbCheckedPkgNames.contains(packageName)) {
                        List<AppInfo> appList = Db.MAIN.queryByColumn(AppInfo.class, COLUMN_NAME_PACKAGE_NAME, packageName);
                        cache(appList);
                        mDbCheckedPkgNames.add(packageName);
                    }
                }
                ret = mPackageToAppInfoMap.get(packageName);
            }
            return ret;
        }

        /**
         * Main-market entries take precedence. The third-party map is memory only and never
         * triggers a database query.
         */
        public AppInfo getByPackageNameFromAllMarket(String packageName) {
            AppInfo ret = getByPackageName(packageName, true);
            if (ret == null) {
                ret = mThirdPartMarketPackageToAppInfoMap.get(packageName);
            }
            return ret;
        }

        /**
         * The package-to-list update is synchronized so that creating the list and adding to it
         * happen atomically. Without that, two threads could each create a list for the same
         * package and one list would be lost. contains keeps an instance from being listed twice.
         */
        private void addToPackageAppInfoMap(AppInfo appInfo) {
            if (!appInfo.isFromThirdPartMarket()) {
                mPackageToAppInfoMap.put(appInfo.packageName, appInfo);
            } else {
                mThirdPartMarketPackageToAppInfoMap.put(appInfo.packageName, appInfo);
            }
            synchronized (mPackageToAppListMap) {
                List<AppInfo> appList = mPackageToAppListMap.get(appInfo.packageName);
                if (appList == null) {
                    appList = CollectionUtils.newCopyOnWriteArrayList();
                    mPackageToAppListMap.put(appInfo.packageName, appList);
                }
                if (!appList.contains(appInfo)) {
                    appList.add(appInfo);
                }
            }
        }

        /**
         * Treats two null maps as equal, and one null with one non-null as different. Otherwise
         * the maps are compared by content.
         */
        private boolean isTheSameTraceParams(AppInfo oldAppInfo, AppInfo newAppInfo){
            if(null == oldAppInfo.traceParams && null == newAppInfo.traceParams){
                return true;
            }else if(null != oldAppInfo.traceParams && null != newAppInfo.traceParams){
                return oldAppInfo.traceParams.equals(newAppInfo.traceParams);
            }else {
                return false;
            }
        }

        /**
         * Uses the same null-aware rule as isTheSameTraceParams, applied to updateTags.
         */
        private boolean isTheSameUpdateTags(AppInfo oldAppInfo, AppInfo newAppInfo) {
            if (oldAppInfo.updateTags == null && newAppInfo.updateTags == null) {
                return true;
            } else if (oldAppInfo.updateTags != null && newAppInfo.updateTags != null) {
                return oldAppInfo.updateTags.equals(newAppInfo.updateTags);
            } else {
                return false;
            }
        }

        /**
         * Returns true at the first differing field. Optional fields (signature, keyword,
         * retrieveSource, adsTagId, adId, apkChannel, marketType, marketName, ads, ext) count only
         * when the new value is non-empty, because updateBaseInfo would not copy an empty value
         * anyway. For example, a new keyword "" against an old "abc" is not a change.
         */
        public boolean baseInfoChanged(AppInfo oldAppInfo, AppInfo newAppInfo) {
            if (!TextUtils.equals(oldAppInfo.packageName, newAppInfo.packageName)) return true;
            if (!TextUtils.equals(oldAppInfo.displayName, newAppInfo.displayName)) return true;
            if (oldAppInfo.versionCode != newAppInfo.versionCode) return true;
            if (!TextUtils.equals(oldAppInfo.versionName, newAppInfo.versionName)) return true;
            if (!TextUtils.equals(oldAppInfo.developer, newAppInfo.developer)) return true;
            if (!TextUtils.equals(oldAppInfo.iconUrl, newAppInfo.iconUrl)) return true;
            if (!TextUtils.equals(oldAppInfo.dynamicIconUrl, newAppInfo.dynamicIconUrl)) return true;
            if (oldAppInfo.rating != newAppInfo.rating) return true;
            if (!TextUtils.equals(oldAppInfo.price, newAppInfo.price)) return true;
            if (oldAppInfo.size != newAppInfo.size) return true;
            if (oldAppInfo.sizeV2 != newAppInfo.sizeV2) return true;
            if (oldAppInfo.updateTime != newAppInfo.updateTime) return true;
            // Calls equals on the old value, so hdIcon of the cached instance must not be null.
            // The same applies to screenShot, categoryNames, appTags and dependencies below.
            if (!oldAppInfo.hdIcon.equals(newAppInfo.hdIcon)) return true;
            if (!TextUtils.equals(oldAppInfo.signature, newAppInfo.signature) && !TextUtils.isEmpty(newAppInfo.signature)) return true;
            if (!oldAppInfo.screenShot.equals(newAppInfo.screenShot)) return true;
            if (oldAppInfo.level1CategoryId != newAppInfo.level1CategoryId) return true;
            if (!oldAppInfo.categoryNames.equals(newAppInfo.categoryNames)) return true;
            if (!oldAppInfo.appTags.equals(newAppInfo.appTags)) return true;
            if (oldAppInfo.rebootFlag != newAppInfo.rebootFlag) return true;
            if (oldAppInfo.appType != newAppInfo.appType) return true;
            if (!oldAppInfo.dependencies.equals(newAppInfo.dependencies)) return true;
            if (oldAppInfo.publishType != newAppInfo.publishType) return true;
            if (oldAppInfo.subscribeState != newAppInfo.subscribeState) return true;
            if (oldAppInfo.appCategoryType != newAppInfo.appCategoryType) return true;
            if (!TextUtils.isEmpty(newAppInfo.keyword) && !TextUtils.equals(oldAppInfo.keyword, newAppInfo.keyword)) return true;
            if (!TextUtils.isEmpty(newAppInfo.retrieveSource) && !TextUtils.equals(oldAppInfo.retrieveSource, newAppInfo.retrieveSource)) return true;
            if (!TextUtils.isEmpty(newAppInfo.adsTagId) && !TextUtils.equals(oldAppInfo.adsTagId, newAppInfo.adsTagId)) return true;
            if (!TextUtils.isEmpty(newAppInfo.adId) && !TextUtils.equals(oldAppInfo.adId, newAppInfo.adId)) return true;
            if (!TextUtils.isEmpty(newAppInfo.apkChannel) && !TextUtils.equals(oldAppInfo.apkChannel, newAppInfo.apkChannel)) return true;
            if (!TextUtils.isEmpty(newAppInfo.marketType) && !TextUtils.equals(oldAppInfo.marketType, newAppInfo.marketType)) return true;
            if (!TextUtils.isEmpty(newAppInfo.marketName) && !TextUtils.equals(oldAppInfo.marketName, newAppInfo.marketName)) return true;
            if (!TextUtils.isEmpty(newAppInfo.ads) && !TextUtils.equals(oldAppInfo.ads, newAppInfo.ads)) return true;
            if (!TextUtils.isEmpty(newAppInfo.ext) && !TextUtils.equals(oldAppInfo.ext, newAppInfo.ext)) return true;
            if (oldAppInfo.v2DetailUiConfig != newAppInfo.v2DetailUiConfig) return true;
            if (oldAppInfo.period != newAppInfo.period) return true;
            if (oldAppInfo.seniorsApk != newAppInfo.seniorsApk) return true;
            if (oldAppInfo.isForbidDownloadOnChild != newAppInfo.isForbidDownloadOnChild) return true;
            if (!isTheSameTraceParams(oldAppInfo, newAppInfo)) return true;
            if (oldAppInfo.ageLimitLevel != newAppInfo.ageLimitLevel) return true;
            if (oldAppInfo.isBanPlayWhileDownload != newAppInfo.isBanPlayWhileDownload) return true;
            // The subscribed flag counts only when the new value is 1 or 2. An invalid incoming
            // value never triggers an update.
            if (AppSubscribeState.isStateSubscribable(newAppInfo.isSubscribed) &&
                    oldAppInfo.isSubscribed != newAppInfo.isSubscribed) return true;
            if (!TextUtils.equals(oldAppInfo.detailClassification, newAppInfo.detailClassification)) return true;
            return false;
        }

        /**
         * Always false unless the record comes from an update request, so ordinary merges never
         * touch the update-only fields.
         */
        public boolean updateInfoChanged(AppInfo oldAppInfo, AppInfo newAppInfo, int updateApp) {
            if (updateApp != UPDATE_APP_FROM_UPDATE) {
                return false;
            }
            if (oldAppInfo.majorUpdateType != newAppInfo.majorUpdateType) return true;
            if (!isTheSameUpdateTags(oldAppInfo, newAppInfo)) return true;
            if (!TextUtils.equals(oldAppInfo.highlight, newAppInfo.highlight)) return true;
            if (!TextUtils.equals(oldAppInfo.notificationTitle, newAppInfo.notificationTitle)) return true;
            return false;
        }

        /**
         * The first test is a shortcut. If the incoming record carries no extra data (every extra
         * field empty or at its default), the method returns false without comparing. A record
         * with base data only therefore never clears extra data already cached. Otherwise the
         * fields are compared one by one, and several count only when the new value is not a
         * sentinel.
         */
        public boolean extraInfoChanged(AppInfo oldAppInfo, AppInfo newAppInfo) {
            if (TextUtils.isEmpty(newAppInfo.description) &&
                    TextUtils.isEmpty(newAppInfo.changeLog) &&
                    TextUtils.isEmpty(newAppInfo.developerId) &&
                    newAppInfo.ratingCount == 0 &&
                    TextUtils.isEmpty(newAppInfo.web) &&
                    newAppInfo.fitness == 0 &&
                    newAppInfo.unfitnessType == 0 &&
                    !newAppInfo.isSystemApp &&
                    !newAppInfo.downloadDisable &&
                    !newAppInfo.isMajorUpdate &&
                    TextUtils.isEmpty(newAppInfo.tipsMessage) &&
                    TextUtils.isEmpty(newAppInfo.appSource) &&
                    newAppInfo.category.isEmpty() &&
                    newAppInfo.permission.isEmpty() &&
                    newAppInfo.diffSize == 0 &&
                    TextUtils.isEmpty(newAppInfo.source) &&
                    newAppInfo.favoriteTime == DEFAULT_FAVORITE_TIME &&
                    newAppInfo.favorite == DEFAULT_FAVORITE &&
                    newAppInfo.suitableType == DEFAULT_SUTABLE_TYPE &&
                    newAppInfo.expansionSize == 0 &&
                    TextUtils.isEmpty(newAppInfo.updateSource) &&
                    newAppInfo.downloadTime == DEFAULT_DOWNLOAD_TIME &&
                    TextUtils.isEmpty(newAppInfo.thirdpartDownloadInfo) &&
                    newAppInfo.videoId <= 0 &&
                    TextUtils.isEmpty(newAppInfo.introWord) &&
                    newAppInfo.autoUpdateFlag == DEFAULT_AUTO_UPDATE_FLAG &&
                    newAppInfo.meteredUpdateFlag == DEFAULT_METERED_UPDATE_FLAG &&
                    TextUtils.isEmpty(newAppInfo.forCarrier) &&
                    newAppInfo.needUploadChannelWhenUpdate == DEFAULT_NEED_UPLOAD_CHANNEL &&
                    newAppInfo.updatePriority == DEFAULT_UPDATE_PRIORITY &&
                    newAppInfo.openLinkGrantCode == 1 &&
                    TextUtils.isEmpty(newAppInfo.compatibilityDesc) &&
                    TextUtils.isEmpty(newAppInfo.compatibilityType) &&
                    TextUtils.isEmpty(newAppInfo.unfitnessDesc) &&
                    oldAppInfo.hasPrivacyRisk == newAppInfo.hasPrivacyRisk &&
                    TextUtils.isEmpty(newAppInfo.privacyRiskUrl) &&
                    TextUtils.isEmpty(newAppInfo.lvl2TagType) &&
                    TextUtils.isEmpty(newAppInfo.lvl2TagName) &&
                    TextUtils.isEmpty(newAppInfo.privacyRiskMessage) &&
                    newAppInfo.compatibilityRank == COMPATIBILITY_RANK_DEFAULT
            ) {
                return false;
            }
            if (!TextUtils.equals(oldAppInfo.description, newAppInfo.description)) return true;
            if (!TextUtils.equals(oldAppInfo.changeLog, newAppInfo.changeLog)) return true;
            if (!TextUtils.equals(oldAppInfo.developerId, newAppInfo.developerId)) return true;
            if (oldAppInfo.ratingCount != newAppInfo.ratingCount) return true;
            if (!TextUtils.equals(oldAppInfo.web, newAppInfo.web)) return true;
            if (oldAppInfo.fitness != newAppInfo.fitness) return true;
            if (oldAppInfo.unfitnessType != newAppInfo.unfitnessType) return true;
            if (oldAppInfo.downloadDisable != newAppInfo.downloadDisable) return true;
            if (oldAppInfo.isSystemApp != newAppInfo.isSystemApp) return true;
            if (oldAppInfo.isMajorUpdate != newAppInfo.isMajorUpdate) return true;
            if (!TextUtils.equals(oldAppInfo.tipsMessage, newAppInfo.tipsMessage)) return true;
            if (!TextUtils.equals(oldAppInfo.appSource, newAppInfo.appSource)) return true;
            if (!oldAppInfo.category.equals(newAppInfo.category)) return true;
            if (!oldAppInfo.permission.equals(newAppInfo.permission)) return true;
            if (oldAppInfo.diffSize != newAppInfo.diffSize) return true;
            if (!TextUtils.equals(oldAppInfo.source, newAppInfo.source)) return true;
            // favorite, favoriteTime, suitableType, autoUpdateFlag, meteredUpdateFlag,
            // needUploadChannelWhenUpdate and updatePriority are ignored when the new value is the
            // sentinel, matching updateExtraInfo, which would not copy it.
            if (oldAppInfo.favoriteTime != newAppInfo.favoriteTime && newAppInfo.favoriteTime != DEFAULT_FAVORITE_TIME) return true;
            if (oldAppInfo.favorite != newAppInfo.favorite && newAppInfo.favorite != DEFAULT_FAVORITE) return true;
            if (oldAppInfo.suitableType != newAppInfo.suitableType && newAppInfo.suitableType != DEFAULT_SUTABLE_TYPE) return true;
            if (oldAppInfo.expansionSize != newAppInfo.expansionSize) return true;
            if (!TextUtils.equals(oldAppInfo.updateSource, newAppInfo.updateSource)) return true;
            if (oldAppInfo.downloadTime != newAppInfo.downloadTime) return true;
            if (!TextUtils.equals(oldAppInfo.thirdpartDownloadInfo, newAppInfo.thirdpartDownloadInfo)) return true;
            if (oldAppInfo.videoId != newAppInfo.videoId) return true;
            if (!TextUtils.equals(oldAppInfo.introWord, newAppInfo.introWord)) return true;
            if (!TextUtils.equals(oldAppInfo.appPrivacy, newAppInfo.appPrivacy)) return true;
            if (!TextUtils.equals(oldAppInfo.privacyUrl, newAppInfo.privacyUrl)) return true;
            if (oldAppInfo.showExtraInfo != newAppInfo.showExtraInfo) return true;
            if (oldAppInfo.showPrivacy != newAppInfo.showPrivacy) return true;
            if (oldAppInfo.openLinkGrantCode != newAppInfo.openLinkGrantCode) return true;
            if (oldAppInfo.autoUpdateFlag != newAppInfo.autoUpdateFlag && newAppInfo.autoUpdateFlag != DEFAULT_AUTO_UPDATE_FLAG) return true;
            if (oldAppInfo.meteredUpdateFlag != newAppInfo.meteredUpdateFlag && newAppInfo.meteredUpdateFlag != DEFAULT_METERED_UPDATE_FLAG) return true;
            if (!TextUtils.equals(oldAppInfo.forCarrier, newAppInfo.forCarrier) && !TextUtils.isEmpty(newAppInfo.forCarrier)) return true;
            if (oldAppInfo.needUploadChannelWhenUpdate != newAppInfo.needUploadChannelWhenUpdate && newAppInfo.needUploadChannelWhenUpdate != DEFAULT_NEED_UPLOAD_CHANNEL) return true;
            if (oldAppInfo.updatePriority != newAppInfo.updatePriority && newAppInfo.updatePriority != DEFAULT_UPDATE_PRIORITY) return true;
            if (oldAppInfo.installPosition != newAppInfo.installPosition) return true;
            if (oldAppInfo.gameOpeningTime != newAppInfo.gameOpeningTime) return true;
            if(oldAppInfo.userSubScribeTime != newAppInfo.userSubScribeTime) return true;
            if (!TextUtils.equals(oldAppInfo.apkChannel, newAppInfo.apkChannel)) return true;
            if (oldAppInfo.abTestRelease != newAppInfo.abTestRelease) return true;
            if (!TextUtils.equals(oldAppInfo.compatibilityDesc, newAppInfo.compatibilityDesc)) return true;
            if (!TextUtils.equals(oldAppInfo.compatibilityType, newAppInfo.compatibilityType)) return true;
            if (!TextUtils.equals(oldAppInfo.unfitnessDesc, newAppInfo.unfitnessDesc)) return true;
            if (oldAppInfo.hasPrivacyRisk != newAppInfo.hasPrivacyRisk) return true;
            if (!TextUtils.equals(oldAppInfo.privacyRiskUrl, newAppInfo.privacyRiskUrl)) return true;
            if (!TextUtils.equals(oldAppInfo.privacyRiskMessage, newAppInfo.privacyRiskMessage)) return true;
            if (!TextUtils.equals(oldAppInfo.lvl1TagDarkIcon, newAppInfo.lvl1TagDarkIcon)) return true;
            if (!TextUtils.equals(oldAppInfo.lvl2TagType, newAppInfo.lvl2TagType)) return true;
            if (!TextUtils.equals(oldAppInfo.lvl2TagName, newAppInfo.lvl2TagName)) return true;
            if (oldAppInfo.compatibilityRank != newAppInfo.compatibilityRank) return true;
            // extraData is compared as a whole map, but updateExtraInfo merges it with putAll. A
            // differing source map can therefore report a change while leaving old keys in place.
            if (!oldAppInfo.extraData.equals(newAppInfo.extraData)) return true;
            if (!TextUtils.equals(oldAppInfo.detailInfo, newAppInfo.detailInfo)) return true;
            if (oldAppInfo.downloadable != newAppInfo.downloadable) return true;
            return false;
        }

        /**
         * Copies each base field from src to dst, skipping values that are empty or equal to the
         * field's sentinel. Some fields are always taken from the source: dynamicIconUrl,
         * isIntlGame and the trailing block from v2DetailUiConfig down. For example, a source with
         * versionCode -1 and versionName "" leaves both cached values untouched.
         */
        private void updateBaseInfo(AppInfo srcAppInfo, AppInfo dstAppInfo) {
            if (!TextUtils.isEmpty(srcAppInfo.packageName)){
                dstAppInfo.packageName = srcAppInfo.packageName;
            }
            if (!TextUtils.isEmpty(srcAppInfo.displayName)) {
                dstAppInfo.displayName = srcAppInfo.displayName;
            }
            if (srcAppInfo.versionCode != DEFAULT_VERSION_CODE) {
                dstAppInfo.versionCode = srcAppInfo.versionCode;
            }
            if (!TextUtils.isEmpty(srcAppInfo.versionName)) {
                dstAppInfo.versionName = srcAppInfo.versionName;
            }
            if (!TextUtils.isEmpty(srcAppInfo.developer)) {
                dstAppInfo.developer = srcAppInfo.developer;
            }
            if (!TextUtils.isEmpty(srcAppInfo.iconUrl)) {
                dstAppInfo.iconUrl = srcAppInfo.iconUrl;
            }
            // Copied unconditionally, so a source without a dynamic icon clears the cached one.
            dstAppInfo.dynamicIconUrl = srcAppInfo.dynamicIconUrl;
            if (srcAppInfo.hdIcon != null && !srcAppInfo.hdIcon.isEmpty()) {
                dstAppInfo.hdIcon = srcAppInfo.hdIcon;
            }
            if (srcAppInfo.rating != DEFAULT_RATING) {
                dstAppInfo.rating = srcAppInfo.rating;
            }
            if (!TextUtils.isEmpty(srcAppInfo.price)) {
                dstAppInfo.price = srcAppInfo.price;
            }
            if (srcAppInfo.size != DEFAULT_SIZE) {
                dstAppInfo.size = srcAppInfo.size;
            }
            // sizeV2 is checked against the -1L sentinel named DEFAULT_EXPANSION_SIZE.
            if (srcAppInfo.sizeV2 != DEFAULT_EXPANSION_SIZE) {
                dstAppInfo.sizeV2 = srcAppInfo.sizeV2;
            }
            if (srcAppInfo.updateTime != DEFAULT_UPDATE_TIME) {
                dstAppInfo.updateTime = srcAppInfo.updateTime;
            }
            if (!TextUtils.isEmpty(srcAppInfo.signature)) {
                dstAppInfo.signature = srcAppInfo.signature;
            }
            if (srcAppInfo.screenShot != null && !srcAppInfo.screenShot.isEmpty()) {
                dstAppInfo.screenShot = srcAppInfo.screenShot;
            }
            if (srcAppInfo.level1CategoryId != DEFAULT_CATEGORY_ID) {
                dstAppInfo.level1CategoryId = srcAppInfo.level1CategoryId;
            }
            if (srcAppInfo.categoryNames != null && !srcAppInfo.categoryNames.isEmpty()) {
                dstAppInfo.categoryNames = srcAppInfo.categoryNames;
            }
            if (!TextUtils.isEmpty(srcAppInfo.marketType)) {
                dstAppInfo.marketType = srcAppInfo.marketType;
            }
            if (!TextUtils.isEmpty(srcAppInfo.marketName)) {
                dstAppInfo.marketName = srcAppInfo.marketName;
            }
            if (srcAppInfo.rebootFlag != DEFAULT_REBOOT_FLAG) {
                dstAppInfo.rebootFlag = srcAppInfo.rebootFlag;
            }
            // dependencies are replaced unless the source list is an instance of
            // CollectionUtils.EmptyArrayList.
            if (!(srcAppInfo.dependencies instanceof CollectionUtils.EmptyArrayList)) {
                dstAppInfo.dependencies = srcAppInfo.dependencies;
            }
            if (srcAppInfo.appType != APP_TYPE_DEFAULT) {
                dstAppInfo.appType = srcAppInfo.appType;
            }
            if (!TextUtils.isEmpty(srcAppInfo.clickType)) {
                dstAppInfo.clickType = srcAppInfo.clickType;
            }
            if (!TextUtils.isEmpty(srcAppInfo.clickUrl)) {
                dstAppInfo.clickUrl = srcAppInfo.clickUrl;
            }
            if (!TextUtils.isEmpty(srcAppInfo.clickIntent)) {
                dstAppInfo.clickIntent = srcAppInfo.clickIntent;
            }
            dstAppInfo.isIntlGame = srcAppInfo.isIntlGame;
            // ext travels with ads and is copied only when ads is non-empty, even if ext itself is
            // empty.
            if (!TextUtils.isEmpty(srcAppInfo.ads)) {
                dstAppInfo.ads = srcAppInfo.ads;
                dstAppInfo.ext = srcAppInfo.ext;
            }
            if (!TextUtils.isEmpty(srcAppInfo.viewMonitorUrl)) {
                dstAppInfo.viewMonitorUrl = srcAppInfo.viewMonitorUrl;
            }
            if (!TextUtils.isEmpty(srcAppInfo.clickMonitorUrl)) {
                dstAppInfo.clickMonitorUrl = srcAppInfo.clickMonitorUrl;
            }
            if (!TextUtils.isEmpty(srcAppInfo.outerTraceId)) {
                dstAppInfo.outerTraceId = srcAppInfo.outerTraceId;
            }
            if (srcAppInfo.publishType != -1L) {
                dstAppInfo.publishType = srcAppInfo.publishType;
            }
            if (!TextUtils.isEmpty(srcAppInfo.keyword)) {
                dstAppInfo.keyword = srcAppInfo.keyword;
            }
            if (!TextUtils.isEmpty(srcAppInfo.apkChannel)) {
                dstAppInfo.apkChannel = srcAppInfo.apkChannel;
            }
            if (!TextUtils.isEmpty(srcAppInfo.subscribeTextStyle)) {
                dstAppInfo.subscribeTextStyle = srcAppInfo.subscribeTextStyle;
            }
            // Only states 0 to 2 are copied. INVALID (-1) keeps the cached state.
            if (AppSubscribeState.isStateValid(srcAppInfo.subscribeState)) {
                dstAppInfo.subscribeState = srcAppInfo.subscribeState;
            }
            // Only 1 or 2 are copied, so neither 0 nor -1 can overwrite a cached subscribed flag.
            if (AppSubscribeState.isStateSubscribable(srcAppInfo.isSubscribed)) {
                dstAppInfo.isSubscribed = srcAppInfo.isSubscribed;
            }
            if (!TextUtils.isEmpty(srcAppInfo.retrieveSource)) {
                dstAppInfo.retrieveSource = srcAppInfo.retrieveSource;
            }
            if (!TextUtils.isEmpty(srcAppInfo.adsTagId)) {
                dstAppInfo.adsTagId = srcAppInfo.adsTagId;
            }
            if (!TextUtils.isEmpty(srcAppInfo.adId)) {
                dstAppInfo.adId = srcAppInfo.adId;
            }
            if (srcAppInfo.appCategoryType != -1) {
                dstAppInfo.appCategoryType = srcAppInfo.appCategoryType;
            }
            if (srcAppInfo.appTags != null && !srcAppInfo.appTags.isEmpty()) {
                dstAppInfo.appTags = srcAppInfo.appTags;
            }
            // From here on, each compare-then-assign has the same effect as a plain assignment.
            // These fields always follow the source record.
            if (dstAppInfo.v2DetailUiConfig != srcAppInfo.v2DetailUiConfig) {
                dstAppInfo.v2DetailUiConfig = srcAppInfo.v2DetailUiConfig;
            }
            if (dstAppInfo.period != srcAppInfo.period) {
                dstAppInfo.period = srcAppInfo.period;
            }
            if (!TextUtils.equals(dstAppInfo.detailClassification, srcAppInfo.detailClassification)) {
                dstAppInfo.detailClassification = srcAppInfo.detailClassification;
            }
            if (dstAppInfo.seniorsApk != srcAppInfo.seniorsApk) {
                dstAppInfo.seniorsApk = srcAppInfo.seniorsApk;
            }
            if (dstAppInfo.ecologicalAppType != srcAppInfo.ecologicalAppType) {
                dstAppInfo.ecologicalAppType = srcAppInfo.ecologicalAppType;
            }
            if (dstAppInfo.isForbidDownloadOnChild != srcAppInfo.isForbidDownloadOnChild) {
                dstAppInfo.isForbidDownloadOnChild = srcAppInfo.isForbidDownloadOnChild;
            }
            // The source's map is taken as it is, which may be null. getTraceParams recreates an
            // empty map on demand.
            if ((dstAppInfo.traceParams == null) || !dstAppInfo.traceParams.equals(srcAppInfo.traceParams)) {
                dstAppInfo.traceParams = srcAppInfo.traceParams;
            }
            if (dstAppInfo.ageLimitLevel != srcAppInfo.ageLimitLevel) {
                dstAppInfo.ageLimitLevel = srcAppInfo.ageLimitLevel;
            }
            if (dstAppInfo.isBanPlayWhileDownload != srcAppInfo.isBanPlayWhileDownload) {
                dstAppInfo.isBanPlayWhileDownload = srcAppInfo.isBanPlayWhileDownload;
            }
        }

        /**
         * Copies extra detail fields from src to dst using the same skip-if-empty-or-sentinel
         * rule. downloadDisable, isMajorUpdate, tipsMessage, appSource and several flags always
         * follow the source.
         */
        private void updateExtraInfo(AppInfo srcAppInfo, AppInfo dstAppInfo) {
            if (!TextUtils.isEmpty(srcAppInfo.description)) {
                dstAppInfo.description = srcAppInfo.description;
            }
            if (!TextUtils.isEmpty(srcAppInfo.changeLog)) {
                dstAppInfo.changeLog = srcAppInfo.changeLog;
            }
            if (!TextUtils.isEmpty(srcAppInfo.developerId)) {
                dstAppInfo.developerId = srcAppInfo.developerId;
            }
            if (srcAppInfo.ratingCount != DEFAULT_RATING_COUNT) {
                dstAppInfo.ratingCount = srcAppInfo.ratingCount;
            }
            if (!TextUtils.isEmpty(srcAppInfo.web)) {
                dstAppInfo.web = srcAppInfo.web;
            }
            if (srcAppInfo.fitness != DEFAULT_FITNESS) {
                dstAppInfo.fitness = srcAppInfo.fitness;
            }
            if (srcAppInfo.unfitnessType != DEFAULT_UNFITNESS_TYPE) {
                dstAppInfo.unfitnessType = srcAppInfo.unfitnessType;
            }
            if (dstAppInfo.downloadDisable != srcAppInfo.downloadDisable) {
                dstAppInfo.downloadDisable = srcAppInfo.downloadDisable;
            }
            // isSystemApp can only be turned on here, never back off.
            if (srcAppInfo.isSystemApp) {
                dstAppInfo.isSystemApp = srcAppInfo.isSystemApp;
            }
            // Taken as is, so a source without a tips message clears the cached one.
            dstAppInfo.isMajorUpdate = srcAppInfo.isMajorUpdate;
            dstAppInfo.tipsMessage = srcAppInfo.tipsMessage;
            if (!TextUtils.equals(dstAppInfo.appSource, srcAppInfo.appSource)) {
                dstAppInfo.appSource = srcAppInfo.appSource;
            }
            if (srcAppInfo.category != null && !srcAppInfo.category.isEmpty()) {
                dstAppInfo.category = srcAppInfo.category;
            }
            if (srcAppInfo.permission != null && !srcAppInfo.permission.isEmpty()) {
                dstAppInfo.permission = srcAppInfo.permission;
            }
            if (srcAppInfo.diffSize != DEFAULT_DIFF_SIZE) {
                dstAppInfo.diffSize = srcAppInfo.diffSize;
            }
            if (!TextUtils.isEmpty(srcAppInfo.source)) {
                dstAppInfo.source = srcAppInfo.source;
            }
            if (srcAppInfo.favoriteTime != DEFAULT_FAVORITE_TIME) {
                dstAppInfo.favoriteTime = srcAppInfo.favoriteTime;
            }
            if (srcAppInfo.favorite != DEFAULT_FAVORITE) {
                dstAppInfo.favorite = srcAppInfo.favorite;
            }
            if (!TextUtils.isEmpty(srcAppInfo.thirdpartDownloadInfo)) {
                dstAppInfo.thirdpartDownloadInfo = srcAppInfo.thirdpartDownloadInfo;
            }
            // marketType and marketName are compared against their empty-string defaults, not
            // checked with isEmpty.
            if (!TextUtils.equals(srcAppInfo.marketType, DEFAULT_MARKET_TYPE)) {
                dstAppInfo.marketType = srcAppInfo.marketType;
            }
            if (!TextUtils.equals(srcAppInfo.marketName, DEFAULT_MARKET_NAME)) {
                dstAppInfo.marketName = srcAppInfo.marketName;
            }
            if (srcAppInfo.suitableType != DEFAULT_SUTABLE_TYPE) {
                dstAppInfo.suitableType = srcAppInfo.suitableType;
            }
            if (srcAppInfo.expansionSize != DEFAULT_EXPANSION_SIZE) {
                dstAppInfo.expansionSize = srcAppInfo.expansionSize;
            }
            if (!TextUtils.isEmpty(srcAppInfo.updateSource)) {
                dstAppInfo.updateSource = srcAppInfo.updateSource;
            }
            if (srcAppInfo.downloadTime != DEFAULT_DOWNLOAD_TIME) {
                dstAppInfo.downloadTime = srcAppInfo.downloadTime;
            }
            if (srcAppInfo.downloadCount != DEFAULT_DOWNLOAD_COUNT) {
                dstAppInfo.downloadCount = srcAppInfo.downloadCount;
            }
            // Only positive video ids are copied, matching the videoId <= 0 test in the
            // extraInfoChanged shortcut.
            if (srcAppInfo.videoId > 0) {
                dstAppInfo.videoId = srcAppInfo.videoId;
            }
            if (!TextUtils.isEmpty(srcAppInfo.introWord)) {
                dstAppInfo.introWord = srcAppInfo.introWord;
            }
            if (!TextUtils.isEmpty(srcAppInfo.appPrivacy)) {
                dstAppInfo.appPrivacy = srcAppInfo.appPrivacy;
            }
            if (!TextUtils.isEmpty(srcAppInfo.privacyUrl)) {
                dstAppInfo.privacyUrl = srcAppInfo.privacyUrl;
            }
            if (dstAppInfo.showExtraInfo != srcAppInfo.showExtraInfo) {
                dstAppInfo.showExtraInfo = srcAppInfo.showExtraInfo;
            }
            if (dstAppInfo.showPrivacy != srcAppInfo.showPrivacy) {
                dstAppInfo.showPrivacy = srcAppInfo.showPrivacy;
            }
            if (srcAppInfo.autoUpdateFlag != DEFAULT_AUTO_UPDATE_FLAG) {
                dstAppInfo.autoUpdateFlag = srcAppInfo.autoUpdateFlag;
            }
            if (srcAppInfo.meteredUpdateFlag != DEFAULT_METERED_UPDATE_FLAG) {
                dstAppInfo.meteredUpdateFlag = srcAppInfo.meteredUpdateFlag;
            }
            if (!TextUtils.isEmpty(srcAppInfo.forCarrier)) {
                dstAppInfo.forCarrier = srcAppInfo.forCarrier;
            }
            if (srcAppInfo.needUploadChannelWhenUpdate != DEFAULT_NEED_UPLOAD_CHANNEL) {
                dstAppInfo.needUploadChannelWhenUpdate = srcAppInfo.needUploadChannelWhenUpdate;
            }
            if (srcAppInfo.updatePriority != DEFAULT_UPDATE_PRIORITY) {
                dstAppInfo.updatePriority = srcAppInfo.updatePriority;
            }
            // openLinkGrantCode defaults to 1, so 1 is treated as "not supplied".
            if (srcAppInfo.openLinkGrantCode != 1) {
                dstAppInfo.openLinkGrantCode = srcAppInfo.openLinkGrantCode;
            }
            if (dstAppInfo.installPosition != srcAppInfo.installPosition) {
                dstAppInfo.installPosition = srcAppInfo.installPosition;
            }
            if (srcAppInfo.gameOpeningTime != DEFAULT_GAME_OPENING_TIME) {
                dstAppInfo.gameOpeningTime = srcAppInfo.gameOpeningTime;
            }
            if (dstAppInfo.userSubScribeTime != srcAppInfo.userSubScribeTime) {
                dstAppInfo.userSubScribeTime = srcAppInfo.userSubScribeTime;
            }
            if (!TextUtils.isEmpty(srcAppInfo.apkChannel)) {
                dstAppInfo.apkChannel = srcAppInfo.apkChannel;
            }

            if (dstAppInfo.abTestRelease != srcAppInfo.abTestRelease) {
                dstAppInfo.abTestRelease = srcAppInfo.abTestRelease;
            }

            // These three descriptions are copied whenever the source value is non-null, even when
            // it is empty.
            if (srcAppInfo.compatibilityDesc != null && !srcAppInfo.compatibilityDesc.equals(dstAppInfo.compatibilityDesc)) {
                dstAppInfo.compatibilityDesc = srcAppInfo.compatibilityDesc;
            }

            if (srcAppInfo.compatibilityType != null && !srcAppInfo.compatibilityType.equals(dstAppInfo.compatibilityType)) {
                dstAppInfo.compatibilityType = srcAppInfo.compatibilityType;
            }

            if (srcAppInfo.unfitnessDesc != null && !srcAppInfo.unfitnessDesc.equals(dstAppInfo.unfitnessDesc)) {
                dstAppInfo.unfitnessDesc = srcAppInfo.unfitnessDesc;
            }

            if (dstAppInfo.hasPrivacyRisk != srcAppInfo.hasPrivacyRisk) {
                dstAppInfo.hasPrivacyRisk = srcAppInfo.hasPrivacyRisk;
            }

            if (!TextUtils.isEmpty(srcAppInfo.privacyRiskMessage)) {
                dstAppInfo.privacyRiskMessage = srcAppInfo.privacyRiskMessage;
            }

            if (!TextUtils.isEmpty(srcAppInfo.privacyRiskUrl)) {
                dstAppInfo.privacyRiskUrl = srcAppInfo.privacyRiskUrl;
            }
            if (!TextUtils.isEmpty(srcAppInfo.lvl2TagType)) {
                dstAppInfo.lvl2TagType = srcAppInfo.lvl2TagType;
            }
            if (!TextUtils.isEmpty(srcAppInfo.lvl2TagName)) {
                dstAppInfo.lvl2TagName = srcAppInfo.lvl2TagName;
            }
            if (srcAppInfo.compatibilityRank != COMPATIBILITY_RANK_DEFAULT) {
                dstAppInfo.compatibilityRank = srcAppInfo.compatibilityRank;
            }
            // Merges into the existing map, adding or replacing keys. Keys missing from the source
            // are never removed.
            if (!srcAppInfo.extraData.isEmpty()) {
                dstAppInfo.extraData.putAll(srcAppInfo.extraData);
            }
            // detailInfo and referrer always follow the source, including null.
            if (!TextUtils.equals(dstAppInfo.detailInfo, srcAppInfo.detailInfo)) {
                dstAppInfo.detailInfo = srcAppInfo.detailInfo;
            }
            if (!TextUtils.equals(dstAppInfo.referrer, srcAppInfo.referrer)) {
                dstAppInfo.referrer = srcAppInfo.referrer;
            }
            if (dstAppInfo.downloadable != srcAppInfo.downloadable) {
                dstAppInfo.downloadable = srcAppInfo.downloadable;
            }
        }

    }

    /**
     * Lazy initialization with double-checked locking on the class, relying on the volatile field
     * below. The first call constructs the cache, which also registers its listeners with the
     * local-app and download managers.
     */
    private static AppInfoCache getAppInfoCache() {
        if (sAppInfoCacheNullable == null) {
            synchronized (AppInfo.class) {
                if (sAppInfoCacheNullable == null) {
                    sAppInfoCacheNullable = new AppInfoCache();
                }
            }
        }

        return sAppInfoCacheNullable;
    }

    /**
     * volatile so that other threads never see a partly constructed cache after the unlocked null
     * check.
     */
    private volatile static AppInfoCache sAppInfoCacheNullable;

    /**
     * Creates an uncached instance with only appId set and all other fields at their defaults.
     * cacheOrUpdate uses it as the placeholder a new id is merged into.
     */
    public static AppInfo getTemp(String appId) {
        AppInfo ret = new AppInfo();
        ret.appId = appId;
        return ret;
    }

    // 仅由数字组成的非空字符串才是合法的 appId
    public static boolean isValidAppId(String appId) {
        // For example, "123" is valid, while "12a", "-1" and "" are not. Digits are tested as
        // ASCII '0' to '9' only.
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        int length = appId.length();
        for (int i = 0; i < length; i++) {
            if (appId.charAt(i) < '0' || appId.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    // begin common info
    @PrimaryKey(AssignType.BY_MYSELF)
    @Column("app_id")
    public String appId = "";

    /**
     * getItemType treats 1 as a game. updateBaseInfo treats -1 as "not supplied".
     */
    @Column("app_category_type")
    public int appCategoryType;

    @Column("package_name")
    public String packageName = "";
    @Column("display_name")
    public String displayName = "";
    @Column("version_code")
    public int versionCode = 0;
    @Column("version_name")
    public String versionName = "";
    @Column
    public String developer = "";

    /**
     * Taken as is from every extra-info merge, so it can be null.
     */
    public String tipsMessage;

    /**
     * Shown only when both display flags are set; see isNeedShowDynamicIcon.
     */
    @Column("dynamicIcon")
    public String dynamicIconUrl = "";
    @Column("downloadable")
    public int downloadable;
    @Column("detailInfo")
    public String detailInfo;

    /**
     * These two flags are in-memory view settings, set by the page and by the component. Both must
     * be true for the dynamic icon to be used. copy() does not carry them over.
     */
    private boolean needShowDynamicIconByPage = false;
    private boolean needShowDynamicIconByComponent = false;
    public boolean isSystemApp;
    public long downloadTime;
    public long downloadCount;
    /**
     * A new instance starts at 0 (phone). Incoming records use -1 to mean "not supplied".
     */
    @Column("suitable_type")
    public int suitableType = 0;
    /**
     * Replaced during a merge only by a non-empty list. baseInfoChanged calls equals on it, so it
     * must not be null.
     */
    public List<AppTagBean> appTags = new ArrayList<>();
    @Column("keyword")
    public String keyword = "";
    @Column("referrer")
    public String referrer = "";
    @Column("compatibility_rank")
    public int compatibilityRank = COMPATIBILITY_RANK_DEFAULT;
    @Column("compatibility_type")
    public String compatibilityType = DEFAULT_STRING_EMPTY;
    @Column("compatibility_desc")
    public String compatibilityDesc = DEFAULT_STRING_EMPTY;
    @Column("unfitness_desc")
    public String unfitnessDesc = DEFAULT_STRING_EMPTY;
    @Column("has_privacy_risk")
    public boolean hasPrivacyRisk = false;
    @Column("privacy_risk_message")
    public String privacyRiskMessage = null;
    @Column("privacy_risk_url")
    public String privacyRiskUrl = null;
    /**
     * Deprecated, and not copied, compared or merged by any code in this class.
     */
    @Column("ext_deeplink")
    @Deprecated
    public String extDeeplink = null;
    @Column("first_level_tag_normal_icon")
    public String lvl1TagNormalIcon = null;
    @Column("first_level_tag_dark_icon")
    public String lvl1TagDarkIcon = null;
    @Column("second_level_tag_type")
    public String lvl2TagType = null;
    @Column("second_level_tag_name")
    public String lvl2TagName = null;

    @Column("ageLimitLevel")
    public int ageLimitLevel;

    /**
     * Holds the appIds of other apps. needReboot resolves them through AppInfo.get.
     */
    @Column("dependency")
    public ArrayList<String> dependencies = CollectionUtils.newArrayList(new String[0]);
    /**
     * 重启标记：{0: 不需要重启, 1: 需要重启} */
    @Column("reboot_flag")
    public int rebootFlag = 0;

    /**
     * volatile so that status written on a listener thread is visible to readers. It stays UNKNOWN
     * until getStatus or a cache listener computes it.
     */
    private volatile AppStatus status = AppStatus.STATUS_UNKNOWN;

    /**
     * The states updateStatus chooses from, listed in rising precedence after UNKNOWN. toString
     * maps UNKNOWN to "STATUS_NONE".
     */
    public enum AppStatus {
        STATUS_UNKNOWN, STATUS_NORMAL, STATUS_INSTALLED, STATUS_INSTALL_IMMEDIATELY, STATUS_INSTALLING;

        @Override
        public String toString() {
            if (this == STATUS_NORMAL) {
                return "STATUS_NORMAL";
            } else if (this == STATUS_INSTALLED) {
                return "STATUS_INSTAILLED";
            } else if (this == STATUS_INSTALL_IMMEDIATELY) {
                return "STATUS_INSTALL_IMMEDIATELY";
            } else if (this == STATUS_INSTALLING) {
                return "STATUS_INSTALLING";
            } else {
                return "STATUS_NONE";
            }
        }
    };

    /**
     * mBaseListeners stays null until the first base listener is added. mExtraListeners is created
     * eagerly and is volatile.
     */
    private CopyOnWriteArraySet<WeakReference<AppInfoUpdateListener>> mBaseListeners;
    private volatile CopyOnWriteArraySet<WeakReference<AppInfoUpdateListener>> mExtraListeners = CollectionUtils.newCopyOnWriteArraySet();

    /**
     * Object.clone copies field values only. The clone therefore shares lists, maps and both
     * listener sets with the original, so listeners added through one are seen by the other.
     */
    @Override
    public AppInfo clone() {
        try {
            return (AppInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Synchronized on the instance so the lazy set creation happens only once. Base listeners hear
     * content changes only when base fields change. Extra listeners hear any change. Only a weak
     * reference is kept, so the caller must hold the listener strongly for as long as it should
     * receive events.
     */
    public synchronized void addUpdateListener(AppInfoUpdateListener update, boolean base) {
        if (update == null) {
            return;
        }
        if (base) {
            if (mBaseListeners == null) {
                mBaseListeners = new CopyOnWriteArraySet<>();
            }
            mBaseListeners.add(new WeakReference<>(update));
        } else {
            if (mExtraListeners == null) {
                mExtraListeners = new CopyOnWriteArraySet<>();
            }
            mExtraListeners.add(new WeakReference<>(update));
        }
    }

    /**
     * Removes the listener from both sets. If mBaseListeners is still null, it is passed to
     * Algorithms.removeWeakReference as null.
     */
    public synchronized void removeUpdateListener(AppInfoUpdateListener updateInfoUpdateListener) {
        if (updateInfoUpdateListener == null) {
            return;
        }
        Algorithms.removeWeakReference(mBaseListeners, updateInfoUpdateListener);
        Algorithms.removeWeakReference(mExtraListeners, updateInfoUpdateListener);
    }

    /**
     * The first call computes status. Since the result is never UNKNOWN, it always differs from
     * the old value, so that first computation also notifies listeners.
     */
    public AppStatus getStatus() {
        if (status == AppStatus.STATUS_UNKNOWN) {
            updateStatus(false);
        }
        return status;
    }

    /**
     * Later checks override earlier ones: NORMAL, then INSTALLED if the package is installed, then
     * INSTALLING if a download or install runs for it or its dependencies, then
     * INSTALL_IMMEDIATELY. For example, an installed app with an update downloading ends as
     * INSTALLING. The method is not synchronized.
     */
    private void updateStatus(boolean forceNotify) {
        LocalAppManager localAppManager = LocalAppManager.getManager();
        AppStatus oldStatus = status;
        status = AppStatus.STATUS_NORMAL;
        if (localAppManager.isInstalled(packageName)) {
            status = AppStatus.STATUS_INSTALLED;
        }
        if (InstallChecker.isDownloadingOrInstallingWithDepen(this)) {
            status = AppStatus.STATUS_INSTALLING;
        }

        // 需立即安装的状态覆盖前面的判断，这个判断要放在最后
        if (InstallChecker.needInstallImmediately(packageName)) {
            status = AppStatus.STATUS_INSTALL_IMMEDIATELY;
        }

        // Only onStatusUpdate is sent here, to both listener sets, either when forced or when the
        // computed status changed.
        if (forceNotify || oldStatus != status) {
            if (mBaseListeners != null) {
                for (WeakReference<AppInfoUpdateListener> update : mBaseListeners) {
                    AppInfoUpdateListener updateListener = update.get();
                    if (updateListener != null) {
                        updateListener.onStatusUpdate(this);
                    }
                }
            }

            if (mExtraListeners != null) {
                for (WeakReference<AppInfoUpdateListener> update : mExtraListeners) {
                    AppInfoUpdateListener updateListener = update.get();
                    if (updateListener != null) {
                        updateListener.onStatusUpdate(this);
                    }
                }
            }
        }
    }

    public void updateStatusAndNotify() {
        updateStatus(true);
    }

    /**
     * Sets INSTALLING without checking any manager, and notifies only the extra listeners. The
     * next updateStatus recomputes status from scratch and may replace this value.
     */
    public void startUpgradeUpdateStatus(boolean forceNotify) {
        AppStatus oldStatus = status;
        status = AppStatus.STATUS_INSTALLING;

        if (forceNotify || oldStatus != status) {
            if (mExtraListeners != null) {
                for (WeakReference<AppInfoUpdateListener> update : mExtraListeners) {
                    AppInfoUpdateListener updateListener = update.get();
                    if (updateListener != null) {
                        updateListener.onStatusUpdate(this);
                    }
                }
            }
        }
    }

    public long getApkSize() {
        // sizeV2 takes precedence whenever it is non-zero. For example, sizeV2 0 with size 5000
        // returns 5000, and sizeV2 -1 would return -1.
        return sizeV2 == 0L ? size : sizeV2;
    }

    public String getDynamicIconByConfig() {
        return isNeedShowDynamicIcon() ? dynamicIconUrl : "";
    }

    public void setNeedShowDynamicIconByPage(boolean needShowDynamicIconByPage) {
        this.needShowDynamicIconByPage = needShowDynamicIconByPage;
    }

    public void setNeedShowDynamicIconByComponent(boolean needShowDynamicIconByComponent) {
        this.needShowDynamicIconByComponent = needShowDynamicIconByComponent;
    }

    public boolean isNeedShowDynamicIcon() {
        return needShowDynamicIconByComponent && needShowDynamicIconByPage && !TextUtils.isEmpty(dynamicIconUrl);
    }

    public boolean getNeedShowDynamicIconByComponent() {
        return needShowDynamicIconByComponent;
    }

    public boolean getNeedShowDynamicIconByPage() {
        return needShowDynamicIconByPage;
    }

    /**
     * Replaced during a merge only by a non-empty URL, so a record without an icon keeps the
     * cached one.
     */
    @Column("icon")
    public String iconUrl = "";

    @Column
    public double rating = 0.0;

    @Column
    public String price = "";

    /**
     * Deprecated int size, used by getApkSize only when sizeV2 is 0.
     */
    @Column
    @Deprecated
    public int size = 0;
    @Column
    public long sizeV2 = 0L;
    @Column("update_time")
    public long updateTime = 0L;
    @Column
    public String signature = "";
    @Column
    public String hdIcon = "";
    /**
     * Starts at the -1 sentinel, so an app with no category never matches CATEGORY1_ID_GAMES.
     */
    @Column("level1_category_id")
    public int level1CategoryId = DEFAULT_CATEGORY_ID;
    // begin app detail info
    @Column
    public String description = "";
    @Column("change_log")
    public String changeLog = "";
    @Column("developer_id")
    public String developerId = "";
    @Column("rating_count")
    public int ratingCount = 0;
    @Column
    public String web = "";
    @Column
    public int fitness = 0;
    /**
     * A new instance holds 0, not the -1 sentinel, so needUploadChannelWhenUpdate() is false until
     * a record sets 1.
     */
    @Column("upload_channel")
    public int needUploadChannelWhenUpdate;
    public int unfitnessType;
    public boolean downloadDisable = false;
    public boolean isMajorUpdate;
    public String appSource = "";
    @Column("category")
    public ArrayList<String> category = new ArrayList<>();
    @Column("screen_shot")
    public ArrayList<String> screenShot = new ArrayList<>();
    @Column("permission")
    public ArrayList<String> permission = new ArrayList<>();
    /**
     * Must be positive for needDeltaUpdate to consider a delta.
     */
    public int diffSize = 0;
    public String source = "";
    public int installPosition = -1;
    @Column("user_subscribe_time")
    public long userSubScribeTime = 0L;
    @Column("publishType")
    public long publishType = -1L;
    /**
     * Starts at INVALID (-1), so isSubscribeApp is false until a valid state is merged in.
     */
    @Column("subscribeState")
    public int subscribeState = AppInfo.AppSubscribeState.INVALID.getState();
    @Column("subscribeTextStyle")
    public String subscribeTextStyle = "";

    @Column("isSubscribed")
    public int isSubscribed = AppInfo.AppSubscribeState.INVALID.getState();

    /**
     * Not copied by copy(). updateExtraInfo skips -1.
     */
    public long expansionSize = 0L;
    public String updateSource;
    /**
     * Grows by putAll during merges. extraInfoChanged calls equals on the cached map, so it must
     * not be null.
     */
    @Column("extraData")
    public Map<String, Object> extraData = new HashMap<>();

    /**
     * These update fields are merged only for UPDATE_APP_FROM_UPDATE records. The getters below
     * expose tags and title only for important updates.
     */
    @Column("major_update_type")
    public int majorUpdateType;
    @Column("update_tags")
    public List<String> updateTags = new ArrayList<>();
    @Column("is_important_update")
    public boolean isImportantUpdate = false;
    @Column("notification_title")
    public String notificationTitle;

    /**
     * The highlight goes first, but only for an important update, with changeLog after it on a new
     * line. For example, highlight H and changelog C give "H\nC" when important and just "C" when
     * not.
     */
    public String getUpdateLog() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(highlight) && isImportantUpdate) {
            sb.append(highlight);
        }
        if (!TextUtils.isEmpty(changeLog)) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(changeLog);
        }
        return sb.toString();
    }

    /**
     * Returns null, not an empty list, for updates that are not important.
     */
    public List<String> getUpdateTags() {
        if (isImportantUpdate) {
            return updateTags;
        } else {
            return null;
        }
    }

    public String getNotificationTitle() {
        if (isImportantUpdate) {
            return notificationTitle;
        } else {
            return null;
        }
    }

    public boolean isMajorUpdateType() {
        return majorUpdateType == UPDATE_APP_TYPE_MAJOR;
    }

    /**
     * Both start at their sentinels (0 and -1). Merges copy them only when the incoming value
     * differs from the sentinel.
     */
    public int favorite = DEFAULT_FAVORITE;
    public long favoriteTime = DEFAULT_FAVORITE_TIME;
    /**
     * Decides main versus third-party market through isFromThirdPartMarket, which also picks the
     * package index the app is stored in.
     */
    @Column("market_type")
    public String marketType = DEFAULT_MARKET_TYPE;
    @Column("market_name")
    public String marketName = DEFAULT_MARKET_NAME;
    @Column("market_deeplink")
    public String marketDp;

    @Column("miui_app_type")
    public int appType = 0;

    /**
     * True only for a system app that is not installed and has both fitness and unfitnessType
     * equal to 1.
     */
    public boolean isAppInCompatiable(){
        return !LocalAppManager.getManager().isInstalled(packageName)
                && isSystemApp && fitness == 1 && unfitnessType == 1;
    }
    /**
     * Picks the same name used as "subcategory" in the tracking map: the second entry if there is
     * one, otherwise the first.
     */
    public String getDisplayCategoryName() {
        if(categoryNames.isEmpty()) {
            return "";
        }
        return categoryNames.size() > 1? categoryNames.get(1) : categoryNames.get(0);
    }
    // System info
    public int v2DetailUiConfig;
    public int period;
    public String detailClassification;
    public boolean seniorsApk;

    /**
     * The button text resource is chosen by the shared utility, depending on isFollowTextType.
     */
    public int getSubscribeShowText() {
        return SubscribeAndFollowTextUtilKt.subscribeBtnShowRes(isFollowTextType());
    }

    public int getSubscribedShowText() {
        return SubscribeAndFollowTextUtilKt.subscribedBtnShowRes(isFollowTextType());
    }

    // subscribeTextStyle 为 "1" 时使用关注样式的文案
    public boolean isFollowTextType() {
        return TextUtils.equals(subscribeTextStyle, "1");
    }

    /**
     * Always taken from the source in updateBaseInfo, but not compared in baseInfoChanged. A
     * change here alone therefore triggers no merge or notification.
     */
    public int ecologicalAppType;

    /**
     * Private, with accessors below. baseInfoChanged and updateBaseInfo compare and copy it
     * directly.
     */
    private boolean isForbidDownloadOnChild;
    /**
     * Can become null after a merge, so read it through getTraceParams.
     */
    private Map<String, Object> traceParams = new HashMap<>();
    @Column("ads")
    public String ads;
    @Column("ext")
    public String ext;
    /**
     * The monitor URLs are replaced during a merge only by non-empty values.
     */
    public String viewMonitorUrl;
    public String clickMonitorUrl;
    public String clickType;
    public String clickUrl;
    public String clickIntent;
    public String outerTraceId;
    /**
     * Overwritten from every record in cacheOrUpdate, with no change detection.
     */
    public boolean extraMIUIIsRemovable;

    private boolean isBanPlayWhileDownload;

    /**
     * An in-memory flag. It is not copied, compared or merged anywhere in this class.
     */
    public boolean repeatPV=false;

    /**
     * Recreates an empty map when a merge has left traceParams null. That empty map is then stored
     * on the instance and shared with later callers.
     */
    public Map<String, Object> getTraceParams() {
        if (traceParams == null) {
            traceParams = new HashMap<>();
        }
        return traceParams;
    }

    public boolean isForbidDownloadOnChild() {
        return isForbidDownloadOnChild;
    }

    public void setForbidDownloadOnChild(boolean forbidDownloadOnChild) {
        this.isForbidDownloadOnChild = forbidDownloadOnChild;
    }

    public boolean isBanPlayWhileDownload() {
        return isBanPlayWhileDownload;
    }

    public void setBanPlayWhileDownload(boolean banPlayWhileDownload) {
        isBanPlayWhileDownload = banPlayWhileDownload;
    }

    /**
     * Starts at 0, which matches none of the FLAG_* values, so every should*AutoUpdate check is
     * false until a record supplies a flag.
     */
    @Column("auto_update_flag")
    public int autoUpdateFlag = 0;
    /**
     * Starts at 0 (no bits set), so metered auto-update is off until a record sets bits.
     */
    @Column("metered_update_flag")
    public int meteredUpdateFlag = 0;
    /**
     * Must match the current carrier for metered auto-update. Merges replace it only with a
     * non-empty value.
     */
    @Column("for_carrier")
    public String forCarrier = null;
    /**
     * Starts at 1. In merges, -1 means "not supplied".
     */
    @Column("update_priority")
    public int updatePriority = 1;
    @Column("category_name")
    public List<String> categoryNames = new ArrayList<>();

    /**
     * These tracking fields are copied during a merge only when non-empty. They count as changes
     * only when the new value is non-empty and differs.
     */
    public String retrieveSource;
    public String adsTagId;
    public String adId;

    @Column
    public String highlight;
    /**
     * videoUrl and videoUrlExpiresTime are carried by copy() but are not merged by cacheOrUpdate.
     */
    public long videoId;
    public String videoUrl;
    public long videoUrlExpiresTime;
    @Column("intro_word")
    public String introWord= "";
    public String appPrivacy = "";
    public String privacyUrl = "";
    public boolean isIntlGame;
    public boolean showExtraInfo = false;
    public boolean showPrivacy = false;
    /**
     * downloadGrantCode is in-memory only. openLinkGrantCode starts at 1, which merges treat as
     * "not supplied".
     */
    public int downloadGrantCode = 0;
    public int openLinkGrantCode = 1;
    /**
     * These are per-instance UI state flags. They are not copied by copy() and not touched by
     * merges.
     */
    public boolean noSpaceBeforeDownload = false;
    public boolean hasShowNoSpaceDialog = false;
    public boolean hasShowCompatibleDialog = false;
    public boolean hasUninstalledBeforeUpdate = false;
    @Column("gameOpeningTime")
    public long gameOpeningTime = DEFAULT_GAME_OPENING_TIME;
    @Column("apk_channel")
    public String apkChannel = "";
    /**
     * Defaults to true and always follows the source in extra-info merges.
     */
    @Column("abTestRelease")
    public boolean abTestRelease = true;

    public String thirdpartDownloadInfo = "";
    public String extraDescription = "";

    /**
     * True only for states 1 or 2. For example, -1 (invalid) and 0 (no subscribe) both return
     * false.
     */
    public boolean isSubscribeApp(){
        if (!AppSubscribeState.isStateValid(subscribeState)) {
            return false;
        }
        return subscribeState != AppSubscribeState.NO_SUBSCRIBE.getState();
    }

    /**
     * Each constant's int code is what is stored in subscribeState and isSubscribed. INVALID (-1)
     * marks a value that was never set.
     */
    public enum AppSubscribeState {
        NO_SUBSCRIBE(0), CAN_SUBSCRIBE(1), SUBSCRIBED(2), INVALID(-1);
        private final int state;

        private AppSubscribeState(int state) {
            this.state = state;
        }

        public int getState() {
            return this.state;
        }

        public static boolean isStateValid(int state) {
            // Accepts 0 to 2, relying on NO_SUBSCRIBE and SUBSCRIBED being the smallest and
            // largest valid codes.
            return state >= NO_SUBSCRIBE.getState() && state <= SUBSCRIBED.getState();
        }

        public static boolean isStateSubscribable(int state) {
            // Matches only CAN_SUBSCRIBE and SUBSCRIBED. Merges use it to decide when an incoming
            // isSubscribed value may replace the cached one.
            return state == CAN_SUBSCRIBE.getState() || state == SUBSCRIBED.getState();
        }

    }

}
