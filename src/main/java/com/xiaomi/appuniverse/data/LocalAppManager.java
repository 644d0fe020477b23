/*
 * Keeps an in-memory map of installed packages, filled lazily from the package manager, and links
 * it to update checks against the server. Package add and remove events update the map, notify
 * weakly held listeners, and can start a single-package update check on the worker handler. A full
 * check sends every installed package as comma-joined parallel lists, then stores the parsed
 * updates, invalid packages, 64-bit support list and ad params, mostly through UpdateAppList. Diff
 * sizes are queried afterwards, only for packages already in the update list. Two atomic flags
 * record whether the update list and diff sizes are current, and setExpired clears both.
 */
package com.xiaomi.appuniverse.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.UpdateDesktopOperateIconManager;
import com.xiaomi.appuniverse.business_core.push.update.PendingUpdateNotification;
import com.xiaomi.appuniverse.business_core.update.auto.AutoUpdateTracker;
import com.xiaomi.appuniverse.business_core.update.huanji.HuanjiManager;
import com.xiaomi.appuniverse.business_core.update.self.SelfUpdateManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams;
import com.xiaomi.appuniverse.common.compat.PackageManagerCompat;
import com.xiaomi.appuniverse.common.image.ImageFetcher;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.NetworkException;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.data.networkstats.DataUsageEvent;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.IgnoreUpdateInfo;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.PendingUpdateInfo;
import com.xiaomi.appuniverse.model.UpdateAppList;
import com.xiaomi.appuniverse.util.Algorithms;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.DelayInitHandler;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.ExternalLaunchUtil;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.Trace;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton obtained through getManager; the constructor is private.
 */
public class LocalAppManager {
    private static final String TAG = "LocalAppManager";
    /**
     * Sent as invalidSystemPackageHash when no hash has been stored in the APP_UPDATE prefs yet.
     */
    private static final String DEFAULT_INVALID_SYSTEM_PACKAGE_HASH = "null";
    /**
     * Set by addAppsToResult from the first update that carries a non-empty tipsMessage; later
     * messages do not replace it, and nothing in this class resets it.
     */
    public static String updateTipsMessage;
    public static boolean isUpdateAppListInit;
    /**
     * The value is stored as the string form of a boolean in H5 storage, so only the exact text
     * "true" reads back as open.
     */
    public static final String PREF_KEY_IS_RANK_FILTER_OPEN = "_HIDE_INSTALLED_APP";
    /**
     * Serves two purposes: it is sent as updateInfoLevel on background checks without a free
     * network, and it is passed to DataParser.getAppList when parsing the update response.
     */
    private static final int UPDATE_INFO_LEVEL_BASE_INFO = 1;

    /**
     * Volatile so the double-checked locking in getManager never hands out a partly constructed
     * instance.
     */
    private static volatile LocalAppManager sLocalAppManager;

    /**
     * Cleared at the start of each full update check and refilled from the server's invalid
     * package lists; the HD icon check skips every package listed here.
     */
    private List<String> mInvalidPackageList = Collections
            .synchronizedList(new ArrayList<String>());

    /**
     * The overloads taking a LocalAppInfo report a change to one package, and the no-argument ones
     * report a change to the whole list or to the update data.
     */
    public interface LocalAppInfoUpdateListener {
        void onContentChanged(LocalAppInfo appInfo);

        void onListChanged(LocalAppInfo appInfo);

        void onContentChanged();

        void onListChanged();

        void onLocalInstalledLoaded();
    }

    public interface LocalAppLoadListener {

        void onLocalAppLoaded();
    }

    public interface AppInstallRemoveListener {
        void onAppInstalled(String packageName);

        void onAppRemoved(String packageName);
    }

    /**
     * Funnels all four change callbacks into one onUpdateAppsChanged, so a subclass reacts the
     * same way to any change; the load-finished callback is left empty.
     */
    public static abstract class AbstractUpdateAppsChangedListener
            implements LocalAppManager.LocalAppInfoUpdateListener {

        protected abstract void onUpdateAppsChanged();

        @Override
        public void onLocalInstalledLoaded() {
        }

        @Override
        public void onContentChanged(LocalAppInfo appInfo) {
            onUpdateAppsChanged();
        }

        @Override
        public void onListChanged(LocalAppInfo appInfo) {
            onUpdateAppsChanged();
        }

        @Override
        public void onContentChanged() {
            onUpdateAppsChanged();
        }

        @Override
        public void onListChanged() {
            onUpdateAppsChanged();
        }
    }


    /**
     * Listeners are held through WeakReferences, so a caller must keep its own strong reference.
     * Notify loops skip cleared references. Copy-on-write sets let a listener register or
     * unregister while a notification is being iterated.
     */
    private CopyOnWriteArraySet<WeakReference<LocalAppInfoUpdateListener>> mLocalAppInfoUpdateListeners
            = CollectionUtils.newCopyOnWriteArraySet();

    private CopyOnWriteArraySet<WeakReference<AppInstallRemoveListener>> mInstallRemoveListeners
            = CollectionUtils.newCopyOnWriteArraySet();

    private CopyOnWriteArraySet<WeakReference<LocalAppLoadListener>> mLocalAppLoadListeners
            = CollectionUtils.newCopyOnWriteArraySet();

    private Context mContext;

    /**
     * Holds the packages whose server update carried a tips message; hasUpdateTips reads it.
     * Entries are only ever added here.
     */
    private CopyOnWriteArraySet<String> mHasUpdateTipsPackages
            = CollectionUtils.newCopyOnWriteArraySet();

    /**
     * Single worker that runs the initial load, single-package update checks and HD icon checks
     * off the caller's thread.
     */
    private DelayInitHandler mWorkerHandler
            = new DelayInitHandler("LocalAppManagerWorker");

    /**
     * Becomes true only after a full update check completes without a NetworkException;
     * checkUpdateBackground skips the server query while it is true.
     */
    private AtomicBoolean mIsUpdateAppChecked = new AtomicBoolean();
    /**
     * Becomes true only after checkDiffSize finishes normally; a failed diff query leaves it
     * false, so the next background check retries.
     */
    private AtomicBoolean mIsDiffChecked = new AtomicBoolean();

    private final InstalledApps mInstalledApps;

    /**
     * mContext must be assigned before InstalledApps is built, because that constructor reads
     * mContext.getFilesDir().
     */
    private LocalAppManager(Context context) {
        mContext = context;
        mInstalledApps = new InstalledApps();
    }

    /**
     * Merges server updates into resultAppList. An update whose installed versionCode is already
     * equal or higher is dropped. Updates carrying a tips message are inserted at index 0, so with
     * A(tips), B, C(tips) the result is C, A, B. A null entry passes every check and is appended
     * at the end.
     */
    private void addAppsToResult(List<AppInfo> resultAppList, List<AppInfo> appInfoList) {
        for (AppInfo appInfo : appInfoList) {
            if (appInfo != null && isAppAlreadyUpdated(appInfo)) {
                continue;
            }
            // The entry for this app's own package goes to SelfUpdateManager and is still added to
            // the result below.
            if (appInfo != null && TextUtils.equals(AppGlobals.getPkgName(), appInfo.packageName)) {
                SelfUpdateManager.setSelfUpdateAppInfo(appInfo);
            }
            if (appInfo != null && !TextUtils.isEmpty(appInfo.tipsMessage)) {
                if (updateTipsMessage == null) {
                    updateTipsMessage = appInfo.tipsMessage;
                }
                mHasUpdateTipsPackages.add(appInfo.packageName);
                resultAppList.add(0, appInfo);
            } else {
                resultAppList.add(appInfo);
            }
        }
    }

    /**
     * Stored weakly; removeInstallRemoveListener drops it explicitly.
     */
    public void addInstallRemoveListener(LocalAppManager.AppInstallRemoveListener installRemoveListener) {
        Algorithms.addWeakReference(mInstallRemoveListeners, installRemoveListener);
    }

    /**
     * If the installed list has already loaded, the listener is called at once on the caller's
     * thread; otherwise ensureInited calls it after loading.
     */
    public void addLocalAppLoadListener(LocalAppManager.LocalAppLoadListener localAppLoadListener) {
        Algorithms.addWeakReference(mLocalAppLoadListeners, localAppLoadListener);
        if (mInstalledApps.isInited) {
            localAppLoadListener.onLocalAppLoaded();
        }
    }

    /**
     * Re-reads the package from the package manager with signatures and metadata. If the package
     * cannot be found, nothing is changed and no listener fires. The map is updated first, then
     * UpdateAppList is told about the package, then listeners are notified, and last a background
     * single-package check may be queued.
     */
    public void addPackageToList(String packageName) {
        LocalAppInfo appInfo = getLocalAppInfoFromPackageManager(packageName);
        if (appInfo == null) {
            return;
        }

        Log.i(TAG, "add package to list: " + packageName);
        mInstalledApps.add(appInfo);
        UpdateAppList.getInstance().handlePackageUpdate(packageName);
        notifyAppInstalledOrRemoved(packageName, false);
        notifyListChanged();
        tryCheckSingleUpdate(packageName);
    }

    /**
     * A late registrant gets the current state replayed: onListChanged if the list is loaded, and
     * onContentChanged as well once a full update check has succeeded.
     */
    public void addUpdateListener(LocalAppManager.LocalAppInfoUpdateListener updateListener) {
        Algorithms.addWeakReference(mLocalAppInfoUpdateListeners, updateListener);
        if (mInstalledApps.isInited) {
            updateListener.onListChanged();
            if (isUpdateAppsDataChecked()) {
                updateListener.onContentChanged();
            }
        }
    }


    /**
     * Posts the package names as one comma-joined parameter and preloads the HD icon of each
     * returned, still-installed, non-system app that has an hdIcon URL. It returns false only on a
     * network error, so the caller does not record the check time. An empty or unparsable list
     * still counts as success.
     */
    private boolean checkAndUpdateHDIcons(List<String> localAppInfo) {
        List<String> appsToCheck = localAppInfo;
        Connection connection = ConnectionBuilder
                .newBuilder(Constants.NON_UPDATABLE_APPS_INFO)
                .setUseGet(false)
                .newConnection();
        Parameter parameter = connection.getParameter();
        parameter.add("packageName", TextUtils.join(",", appsToCheck));
        Connection.NetworkError error = connection.requestJSON();
        if (error != Connection.NetworkError.OK) {
            return false;
        }
        ArrayList<AppInfo> appList = DataParser.getAppList(connection.getResponse());
        if (CollectionUtils.isEmpty(appList)) {
            return true;
        }
        for (AppInfo app : appList) {
            LocalAppInfo localApp = mInstalledApps.get(app.packageName);
            if (localApp == null) {
                //应用已卸载
                continue;
            }

            if (localApp.isSystem) {
                Log.d(TAG, "dont check hd icon from system app: " + app.packageName);
                continue;
            }

            String hdIconUrl = app.hdIcon;
            if (TextUtils.isEmpty(hdIconUrl)) {
                continue;
            }

            // The traffic params tag the icon download for data-usage accounting; the finally
            // block resets them to null so later traffic is not attributed to this tag even if
            // loading throws.
            try {
                Map<String, String> param = CollectionUtils.newHashMap();
                param.put(DataUsageEvent.PARAM_TAG, "UpdateHDIcon");
                DataUsageEvent.setOverallTrafficParams(param);

                ImageLoader.getImageLoader()
                        .loadHDImageBackground(ImageUtils.getHDIcon(hdIconUrl), app.packageName,
                                true);
            } finally {
                DataUsageEvent.setOverallTrafficParams(null);
            }
        }
        return true;
    }

    /**
     * Queries updates for every installed package, which waits for the installed list to load. The
     * result is re-ordered by UpdatePriorityUtils and then replaces the contents of UpdateAppList.
     * A NetworkException propagates before the check time and mIsUpdateAppChecked are written. On
     * success the check time is stored even when no updates are found.
     */
    private void checkAllUpdates(boolean isBackground, HashMap<String, Object> param) throws NetworkException {
        Log.i(TAG, "query update apps from server : begin");
        // Cleared before the request so the list reflects only the latest server response.
        mInvalidPackageList.clear();
        List<AppInfo> updateAppList = checkUpdateFromServer(mInstalledApps.localAppInfos(), isBackground, null);

        Log.i(TAG, "query update apps from server : finish, " + updateAppList.size() + " / "
                + mInstalledApps.size() + " to update");
        PrefUtils.setLong("update_check_time", System.currentTimeMillis(),
                PrefUtils.PrefFile.APP_UPDATE);

        UpdateAppList.getInstance().clearAndAdd(UpdatePriorityUtils.adjustUpdatePriority(updateAppList));

        PendingUpdateNotification.updateExistingNotification(null);
        mIsUpdateAppChecked.set(true);

        AutoUpdateTracker.trackUpdateAppList(param);
    }


    /**
     * Checks one package as a background request. It uses the waiting lookup, so it blocks until
     * the installed list is loaded, and returns early if the package is no longer installed.
     * Results are added to UpdateAppList without clearing it. The check is tracked even when it
     * finds nothing. Any exception is logged and swallowed.
     */
    private void checkSingleUpdate(String packageName) {
        try {
            LocalAppInfo appInfo = getLocalAppInfo(packageName, true);
            if (appInfo == null)
                return;
            List<LocalAppInfo> installedApps = CollectionUtils.newArrayList(appInfo);
            List<AppInfo> updateAppList = checkUpdateFromServer(installedApps, true, null);
            if (updateAppList.size() > 0) {
                UpdateAppList.getInstance().add(updateAppList);
            }
            AutoUpdateTracker.trackCheckUpdate(updateAppList, "single_update");
        } catch (NetworkException e) {
            Log.e(TAG, "network exception when check single update");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Maps NETWORK_ERROR to -1 and every other non-OK result to -2 for the NetworkException code.
     */
    private int getErrorCode(Connection.NetworkError error) {
        return error == Connection.NetworkError.NETWORK_ERROR
                ? -1
                : -2;
    }

    /**
     * Returns null when PkgUtils cannot find the package.
     */
    private LocalAppInfo getLocalAppInfoFromPackageManager(String packageName) {
        PackageInfo packageInfo = PkgUtils.getPackageInfo(packageName,
                PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
        return packageInfo != null ? LocalAppInfo.get(packageInfo) : null;
    }

    /**
     * Double-checked lazy creation using the application context from AppGlobals.
     */
    public static LocalAppManager getManager() {
        if (sLocalAppManager == null) {
            synchronized (LocalAppManager.class) {
                if (sLocalAppManager == null) {
                    sLocalAppManager = new LocalAppManager(AppGlobals.getContext());
                }
            }
        }
        return sLocalAppManager;
    }

    /**
     * Compares version codes only. With local 120 and server 120 this returns true and the update
     * is dropped; with server 121 it returns false. A package missing from the map returns false,
     * so its update is kept.
     */
    private boolean isAppAlreadyUpdated(AppInfo appInfo) {
        LocalAppInfo localAppInfo = mInstalledApps.get(appInfo.packageName);
        return localAppInfo != null && localAppInfo.versionCode >= appInfo.versionCode;
    }

    /**
     * Cached flag; null means the pref has not been read yet in this process.
     */
    private static volatile Boolean mRankFilterOpen;

    /**
     * The external-launch override returns true without touching the cache. Otherwise the pref is
     * read once: "true" gives true, and a missing value ("") gives false.
     */
    public static boolean isRankFilterOpen() {
        if(ExternalLaunchUtil.Companion.isNeedMeddleFilter()) return true;
        if (mRankFilterOpen == null) {
            mRankFilterOpen = String.valueOf(true).equals(PrefUtils.getString(
                    LocalAppManager.PREF_KEY_IS_RANK_FILTER_OPEN, "", PrefUtils.PrefFile.H5_STORAGE));
        }
        return mRankFilterOpen;
    }

    /**
     * The list and its hash are stored as a pair, and both must be present. If either is empty,
     * both keys are removed and an empty list is returned, so the request falls back to the
     * default hash. The list is split on ", ", matching the join in checkUpdateFromServer: "a, b"
     * gives [a, b].
     */
    private List<String> loadInvalidSystemPackageList() {
        List<String> invalidSystemPackageList = new ArrayList<>();
        String invalidSystemPackageListString = PrefUtils.getString("invalid_system_package_list_for_update", "", PrefUtils.PrefFile.APP_UPDATE);
        String invalidSystemPackageListHash = PrefUtils.getString("invalid_system_package_list_hash_for_update", "", PrefUtils.PrefFile.APP_UPDATE);
        if (TextUtils.isEmpty(invalidSystemPackageListString) || TextUtils.isEmpty(invalidSystemPackageListHash)) {
            PrefUtils.remove("invalid_system_package_list_for_update", PrefUtils.PrefFile.APP_UPDATE);
            PrefUtils.remove("invalid_system_package_list_hash_for_update", PrefUtils.PrefFile.APP_UPDATE);
            return invalidSystemPackageList;
        }

        if (!TextUtils.isEmpty(invalidSystemPackageListString)) {
            String[] invalidSystemPackageListStrings = TextUtils.split(invalidSystemPackageListString, ", ");
            if (invalidSystemPackageListStrings != null && invalidSystemPackageListStrings.length > 0) {
                invalidSystemPackageList.addAll(Arrays.asList(invalidSystemPackageListStrings));
            }
        }
        return invalidSystemPackageList;
    }

    /**
     * The deleted flag chooses between onAppRemoved and onAppInstalled; listeners run on the
     * caller's thread.
     */
    private void notifyAppInstalledOrRemoved(String packageName, boolean deleted) {
        for (WeakReference<LocalAppManager.AppInstallRemoveListener> weakReference : mInstallRemoveListeners) {
            LocalAppManager.AppInstallRemoveListener listener = weakReference.get();
            if (listener != null) {
                if (deleted) {
                    listener.onAppRemoved(packageName);
                } else {
                    listener.onAppInstalled(packageName);
                }
            }
        }
    }

    /**
     * Whole-list change, also sent once loading completes in ensureInited.
     */
    private void notifyListChanged() {
        if (MarketUtils.DEBUG) {
            Log.v(TAG, "local apps list has changed, notify listeners");
        }
        for (WeakReference<LocalAppInfoUpdateListener> weakReference : mLocalAppInfoUpdateListeners) {
            LocalAppInfoUpdateListener listener = weakReference.get();
            if (listener != null) {
                listener.onListChanged();
            }
        }
    }

    /**
     * Per-package form, used on removal with the LocalAppInfo that was taken out of the map.
     */
    private void notifyListChanged(LocalAppInfo localAppInfo) {
        if (MarketUtils.DEBUG) {
            Log.v(TAG, "local app " + localAppInfo.packageName + " list has changed, notify listeners");
        }
        for (WeakReference<LocalAppInfoUpdateListener> weakReference : mLocalAppInfoUpdateListeners) {
            LocalAppInfoUpdateListener listener = weakReference.get();
            if (listener != null) {
                listener.onListChanged(localAppInfo);
            }
        }
    }

    /**
     * Called from ensureInited while the InstalledApps monitor is held.
     */
    private void notifyLocalAppLoadListener() {
        for (WeakReference<LocalAppLoadListener> weakReference : mLocalAppLoadListeners) {
            LocalAppLoadListener listener = weakReference.get();
            if (listener != null) {
                listener.onLocalAppLoaded();
            }
        }
    }

    /**
     * Called first of the three notifications after loading, before the load listeners and
     * onListChanged.
     */
    private void notifyLocalInstalledLoaded() {
        Log.d(TAG, "local installed is loaded, notify listeners");
        for (WeakReference<LocalAppInfoUpdateListener> weakReference : mLocalAppInfoUpdateListeners) {
            LocalAppInfoUpdateListener listener = weakReference.get();
            if (listener != null) {
                listener.onLocalInstalledLoaded();
            }
        }
    }

    /**
     * Public so other components can report a change to a single package's update data.
     */
    public void notifyContentChanged(LocalAppInfo localAppInfo) {
        if (MarketUtils.DEBUG) {
            Log.v(TAG, "local app " + localAppInfo.packageName + " content has changed, notify listeners");
        }
        for (WeakReference<LocalAppInfoUpdateListener> weakReference : mLocalAppInfoUpdateListeners) {
            LocalAppInfoUpdateListener listener = weakReference.get();
            if (listener != null) {
                listener.onContentChanged(localAppInfo);
            }
        }
    }

    /**
     * Cancels the pending-update notification before notifying if UpdateAppList has no visible
     * packages left.
     */
    public void notifyContentChanged() {
        if (MarketUtils.DEBUG) {
            Log.v(TAG, "local apps content has changed, notify listeners");
        }
        if (UpdateAppList.getInstance().getVisiblePkgList().isEmpty()) {
            PendingUpdateNotification.cancel();
        }
        for (WeakReference<LocalAppInfoUpdateListener> weakReference : mLocalAppInfoUpdateListeners) {
            LocalAppInfoUpdateListener listener = weakReference.get();
            if (listener != null) {
                listener.onContentChanged();
            }
        }
    }

    /**
     * Builds a packageName-to-UpgradeAdParam map from the "listApp" array. When the array is
     * missing, an empty map is still set, which clears params from an earlier response. Names are
     * trimmed and blanks skipped, and a repeated name keeps its last entry. If an exception
     * occurs, the map is not set at all.
     */
    private void parseAdParams(JSONObject result) {
        try {
            HashMap<String, UpdateAppList.UpgradeAdParam> upgradeAdParamList = new HashMap<>();
            JSONArray related = result.optJSONArray("listApp");
            if (related == null) {
                UpdateAppList.getInstance().setUpgradeAdParamList(upgradeAdParamList);
                return;
            }
            for (int i = 0, len = related.length(); i < len; i++) {
                JSONObject relatedJson = related.optJSONObject(i);
                if (relatedJson == null)
                    continue;
                String packageName = relatedJson.optString("packageName").trim();
                if (packageName.isEmpty()) {
                    continue;
                }
                String tagId = relatedJson.optString("adsTagId");
                String extra = relatedJson.optString("ext");
                String ads = relatedJson.optString("ads");
                upgradeAdParamList.put(packageName, new UpdateAppList.UpgradeAdParam(extra, tagId, ads));

            }
            UpdateAppList.getInstance().setUpgradeAdParamList(upgradeAdParamList);
        } catch (Exception e) {
            ExceptionUtils.throwExceptionIfDebug(e);
        }
    }

    /**
     * Reads "apkDiffInfoList" entries keyed by app id. Each AppInfo already cached under that id
     * is cloned, its diffSize is set (-1 when "diffFileSize" is absent), and the clone is stored
     * back via cacheOrUpdate. Ids with no cached AppInfo are skipped. A missing array or a bad
     * entry throws inside the try, which stops parsing; entries parsed before that point are still
     * returned.
     */
    private List<AppInfo> parseDiffInfo(JSONObject response) {
        List<AppInfo> result = CollectionUtils.newArrayList();
        try {
            JSONArray jsonArray = response.getJSONArray("apkDiffInfoList");
            if (jsonArray == null || jsonArray.length() == 0) {
                return result;
            } else {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonApp = jsonArray.getJSONObject(i);
                    String id = jsonApp.getString("id");
                    int diffFileSize = jsonApp.optInt("diffFileSize", -1);
                    AppInfo appInfo = AppInfo.get(id);
                    if (appInfo == null) {
                        continue;
                    }
                    AppInfo clone = appInfo.clone();
                    clone.diffSize = diffFileSize;
                    result.add(AppInfo.cacheOrUpdate(clone));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return result;
    }

    /**
     * An install and a finished update both go through addPackageToList, which re-reads the
     * package and replaces any existing map entry.
     */
    public void onPackageAdded(String pkgName) {
        addPackageToList(pkgName);
    }

    public void onPackageRemoved(String pkgName) {
        removePackageFromList(pkgName);
    }

    public void onPackageUpdateFinished(String pkgName) {
        addPackageToList(pkgName);
    }

    /**
     * Asks for diff sizes of every package currently in UpdateAppList.
     */
    private void queryAllDiff() throws NetworkException {
        List<String> updateAppList = UpdateAppList.getInstance().getUpdatePkgList();
        queryDiffSizeFromServer(updateAppList);
    }

    /**
     * Returns at once when UpdateAppList is empty, whatever collection is passed. Only packages
     * that are installed, have a cached AppInfo and a non-empty source MD5 are sent. The three
     * lists stay index-aligned: for p1 v3 and p2 v7 the request carries "p1,p2", "3,7" and their
     * two hashes. A non-OK response throws. Listeners are notified only if at least one diff was
     * parsed.
     */
    private void queryDiffSizeFromServer(Collection<String> updateAppList) throws NetworkException {
        if (UpdateAppList.getInstance().isEmpty()) {
            return;
        }
        List<String> versionCodes = CollectionUtils.newArrayList();
        List<String> packageNames = CollectionUtils.newArrayList();
        List<String> oldApkHashList = CollectionUtils.newArrayList();
        Log.i(TAG, "queryDiffSizeFromServer start");

        for (String app : updateAppList) {
            LocalAppInfo localAppInfo = mInstalledApps.get(app);
            if (localAppInfo != null) {
                if (AppInfo.getByPackageName(localAppInfo.packageName) != null) {
                    if (!TextUtils.isEmpty(localAppInfo.getSourceMD5())) {
                        versionCodes.add(String.valueOf(localAppInfo.versionCode));
                        packageNames.add(localAppInfo.packageName);
                        oldApkHashList.add(localAppInfo.getSourceMD5());
                    }
                }
            }
        }
        if (versionCodes.isEmpty()) {
            return;
        }
        Connection connection = ConnectionBuilder
                .newBuilder(Constants.APPS_UPDATE_DIFF_URL)
                .setUseGet(false)
                .newConnection();

        Parameter parameter = connection.getParameter();
        parameter.add("packageName", TextUtils.join(",", packageNames));
        parameter.add("versionCode", TextUtils.join(",", versionCodes));
        parameter.add("oldApkHash", TextUtils.join(",", oldApkHashList));
        Connection.NetworkError error = connection.requestJSON();
        if (error != Connection.NetworkError.OK) {
            throw new NetworkException("Network Exception when query diff size from server",
                    getErrorCode(error));
        }
        JSONObject response = connection.getResponse();
        List<AppInfo> appInfos = parseDiffInfo(response);
        Log.i(TAG, "queryDiffSizeFromServer end");
        if (!appInfos.isEmpty()) {
            UpdateAppList.getInstance().updateAll(appInfos);
            notifyContentChanged();
        }
    }

    /**
     * Deletes the native library directory, data directory and source path of an installed
     * package. Each deletion is gated by removeFilePath. A NameNotFoundException for an unknown
     * package is logged, and nothing is deleted.
     */
    public static void removeApp(String packageName) {
        try {
            ApplicationInfo appInfo = null;
            appInfo = AppGlobals.getContext().getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (appInfo == null) {
                if (MarketUtils.DEBUG) {
                    Log.e(TAG, "removeApp failed, can NOT get ApplicationInfo via packageName - " + packageName);
                }
                return;
            }
            removeFilePath(appInfo.nativeLibraryDir);
            removeFilePath(appInfo.dataDir);
            removeFilePath(appInfo.sourceDir);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Delete app apk failed - " + e.toString(), e);
        }
    }

    /**
     * Deletes the path only when MarketUtils.getRootPath returns a non-null root for it.
     */
    private static void removeFilePath(String filePath) {
        Log.d(TAG, "Delete file - " + filePath);
        String sdCardPath = MarketUtils.getRootPath(filePath);
        if (sdCardPath == null) {
            return;
        }
        FileUtils.remove(filePath);
    }


    /**
     * Runs after the installed list has loaded. A package that was not tracked is logged and
     * ignored, so no listener fires. Otherwise the package is dropped from the HuanjiManager list
     * and UpdateAppList, listeners get the removed info, and its cached mode icon is deleted.
     */
    private void removePackageFromList(String pkgName) {
        Log.i(TAG, "remove package from list: " + pkgName);
        LocalAppInfo localAppInfo = mInstalledApps.remove(pkgName);
        if (localAppInfo == null) {
            Log.e(TAG, "remove error as appInfo is null");
            return;
        }

        HuanjiManager.INSTANCE.removeFromHuanjiPkgList(pkgName, "app removed");
        UpdateAppList.getInstance().remove(pkgName);
        notifyAppInstalledOrRemoved(pkgName, true);
        notifyListChanged(localAppInfo);
        ImageFetcher.deleteMiuiModeIcon(pkgName);
    }

    /**
     * Wraps one package for queryDiffSizeFromServer. Because of that method's first check, nothing
     * is queried while UpdateAppList is empty. Network and other exceptions are only logged.
     */
    public void querySingleDiff(String packageName) {
        try {
            List<String> packageNameList = Arrays.asList(packageName);
            queryDiffSizeFromServer(packageNameList);
        } catch (NetworkException e) {
            Log.e(TAG, "network exception when check single diff");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Removes the ignore record first, then has UpdateAppList re-apply ignore state so the package
     * can become visible again.
     */
    public void removeIgnore(final String pkgName) {
        IgnoreUpdateInfo.removeIgnore(pkgName);
        UpdateAppList.getInstance().ignore();
    }

    public void removeInstallRemoveListener(LocalAppManager.AppInstallRemoveListener installRemoveListener) {
        Algorithms.removeWeakReference(mInstallRemoveListeners, installRemoveListener);
    }

    public void removeLocalAppLoadListener(LocalAppManager.LocalAppLoadListener localAppLoadListener) {
        Algorithms.removeWeakReference(mLocalAppLoadListeners, localAppLoadListener);
    }

    public void removeUpdateListener(LocalAppManager.LocalAppInfoUpdateListener updateListener) {
        Algorithms.removeWeakReference(mLocalAppInfoUpdateListeners, updateListener);
    }


    /**
     * Makes the next checkUpdateBackground repeat both the update query and the diff query.
     */
    private void setExpired() {
        mIsUpdateAppChecked.set(false);
        mIsDiffChecked.set(false);
    }

    /**
     * The cache is written before the pref, so isRankFilterOpen sees the new value at once in this
     * process.
     */
    public static void setRankFilterOpenState(boolean isRankFilterOpen) {
        mRankFilterOpen = isRankFilterOpen;
        PrefUtils.setString(PREF_KEY_IS_RANK_FILTER_OPEN, String.valueOf(isRankFilterOpen), PrefUtils.PrefFile.H5_STORAGE);
    }

    /**
     * Does not wait for loading. The list comes from the cached file or the latest server
     * response.
     */
    public boolean support64BitPackage(String packageName) {
        return mInstalledApps.checkSupport64Package(packageName);
    }

    /**
     * Skipped when HD images are not needed, and for background runs without a free network. On
     * the worker it runs at most once per ClientConfig.hdIconCheckInerval. For example, with an
     * interval of 86,400,000 ms and a last check 90,000,000 ms ago, it runs. Packages with a
     * pending update or marked invalid are excluded. The time is saved only when the server call
     * succeeded.
     */
    private void tryCheckAndUpdateHDIcons(boolean isBackground) {
        if (!MarketUtils.isNeedHDImage()) {
            return;
        }
        if (isBackground && !MarketUtils.isFreeNetworkConnected()) {
            return;
        }

        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                Trace.beginSection("checkAndUpdateHDIcons");

                long currentTime = System.currentTimeMillis();
                long lastCheckTime = PrefUtils.getLong("pref_hd_icon_check_time", 0,
                        PrefUtils.PrefFile.APP_UPDATE);
                long interval = ClientConfig.get().hdIconCheckInerval;
                if (currentTime - lastCheckTime >= interval) {
                    List<String> appsToCheckHDIcons = CollectionUtils.newArrayList();
                    for (String name : mInstalledApps.packages()) {
                        if (UpdateAppList.getInstance().contains(name) || mInvalidPackageList.contains(name)) {
                            continue;
                        }
                        appsToCheckHDIcons.add(name);
                    }
                    if (appsToCheckHDIcons.isEmpty()) {
                        // The early return must close the trace section opened above, or
                        // beginSection and endSection would be left unbalanced.
                        Trace.endSection();
                        return;
                    }
                    if (checkAndUpdateHDIcons(appsToCheckHDIcons)) {
                        PrefUtils.setLong("pref_hd_icon_check_time", currentTime,
                                PrefUtils.PrefFile.APP_UPDATE);
                    }
                }


                Trace.endSection();
            }
        });
    }

    /**
     * Queues a check only for packages not installed from the market, and only when
     * MarketUtils.needCheckUpdate allows it; the check runs on the worker handler.
     */
    private void tryCheckSingleUpdate(String pkgName) {
        if (!PkgUtils.isInstallFromMarket(pkgName) && MarketUtils.needCheckUpdate()) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkSingleUpdate(pkgName);
                }
            });
        }
    }

    /**
     * Records the ignored version first, then has UpdateAppList re-apply ignore state.
     */
    public void addIgnore(String packageName, int versionCode) {
        IgnoreUpdateInfo.addIgnore(packageName, versionCode);
        UpdateAppList.getInstance().ignore();
    }

    /**
     * Returns the VIEW intent only if an accessible activity of pkgName resolves the deeplink. It
     * returns null for empty inputs, when nothing resolves, or when only other packages resolve
     * it.
     */
    public Intent getDeepLinkIntent(String deepLink, String pkgName) {
        if (!TextUtils.isEmpty(deepLink) && !TextUtils.isEmpty(pkgName)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
            List<ResolveInfo> resolveInfos = PkgUtils.getAccessAbleIntentActivities(intent);
            if (CollectionUtils.isEmpty(resolveInfos)) {
                return null;
            } else {
                for (ResolveInfo info : resolveInfos) {
                    if (info == null || info.activityInfo == null) {
                        continue;
                    }
                    if (TextUtils.equals(info.activityInfo.packageName, pkgName)) {
                        return intent;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Uses the deeplink only when it is non-empty, resolvable by pkgName, and isBackward is true;
     * otherwise it falls back to the package's launch intent. For example, a valid deeplink with
     * isBackward false yields (false, launch intent). Either intent gets CLEAR_TOP and NEW_TASK.
     * The intent is null when neither is available.
     */
    public Pair<Boolean, Intent> getDeeplinkLaunchIntent(String deeplink, String pkgName, boolean isBackward) {
        boolean canOpenDeeplink = !TextUtils.isEmpty(deeplink)
                && isDeeplinkAvailable(deeplink, pkgName) && isBackward;
        Log.d(TAG, "getDeeplinkLaunchIntent entry: " + deeplink + " , canOpenDeeplink ：" + canOpenDeeplink);
        // 如果存在有效的deeplink, 跳转到deeplink
        Intent intent = canOpenDeeplink ? new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
                : LocalAppManager.getManager().getLaunchIntent(pkgName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Log.d(TAG, "getDeeplinkLaunchIntent final intent : " + (intent != null ? intent.toString() : null));

        return new Pair<Boolean, Intent>(canOpenDeeplink, intent);
    }

    /**
     * Prefers the AppInfo cached under the pending update's app id and falls back to the lookup by
     * package name.
     */
    public AppInfo getDetailAppInfo(String packageName) {
        PendingUpdateInfo pendingUpdateInfo = UpdateAppList.getInstance()
                .getPendingUpdateInfo(packageName);
        return pendingUpdateInfo != null ? AppInfo.get(pendingUpdateInfo.getAppId())
                : AppInfo.getByPackageName(packageName);
    }

    /**
     * Waits for the installed list to load, then keeps only non-system packages.
     */
    public List<String> getInstallThirdAppsPackageName() {
        List<String> packageNames = CollectionUtils.newArrayList();
        for (LocalAppInfo info : getInstalledApps()) {
            if (!info.isSystem) {
                packageNames.add(info.packageName);
            }
        }
        return packageNames;
    }

    /**
     * Returns a copy, so the caller can iterate while the live map changes. It waits for loading.
     */
    public List<LocalAppInfo> getInstalledApps() {
        return new ArrayList<>(mInstalledApps.localAppInfos());
    }

    /**
     * Tries the package manager's launch intent first, adding a sender extra for one specific
     * package. Without a launcher activity, an input method with a matching package opens its
     * settings activity instead. The settings intent is dropped when the first resolved activity
     * is not exported. The loop does not stop at a match, so a later matching entry can overwrite
     * the intent.
     */
    public Intent getLaunchIntent(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        Intent intent = null;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null && TextUtils.equals(packageName, "com.miui.player")) {
                intent.putExtra("intent_sender", "miui_market");
            }
            if (intent == null) {
                InputMethodManager inputMethodManager = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                List<InputMethodInfo> imis = inputMethodManager.getInputMethodList();
                if (!CollectionUtils.isEmpty(imis)) {
                    for (InputMethodInfo inputMethodInfo : imis) {
                        if (inputMethodInfo == null
                                || TextUtils.isEmpty(inputMethodInfo.getSettingsActivity())) {
                            continue;
                        }
                        if (TextUtils.equals(packageName, inputMethodInfo.getPackageName())) {
                            String settingActivity = inputMethodInfo.getSettingsActivity();
                            intent = new Intent(Intent.ACTION_MAIN);
                            intent.setClassName(inputMethodInfo.getPackageName(), settingActivity);
                            List<ResolveInfo> infos = PkgUtils.queryActivities(intent, 0);
                            if (!infos.isEmpty() && !infos.get(0).activityInfo.exported) {
                                intent = null;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return intent;
    }

    /**
     * Non-waiting lookup; returns null before the installed list has loaded.
     */
    public LocalAppInfo getLocalAppInfo(String packageName) {
        return getLocalAppInfo(packageName, false);
    }

    /**
     * Returns 0 for an empty name, a missing package, or a call made before loading.
     */
    public long getLocalAppVersionCode(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return 0;
        }
        LocalAppInfo appInfo = getLocalAppInfo(packageName, false);
        return appInfo != null ? appInfo.versionCode : 0;
    }

    /**
     * Returns "" for an empty name, a missing package, or a call made before loading.
     */
    public String getLocalAppVersionName(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }
        LocalAppInfo appInfo = getLocalAppInfo(packageName, false);
        return appInfo != null ? appInfo.versionName : "";
    }

    /**
     * Among packages in UpdateAppList, returns those still installed with a cached AppInfo that
     * IgnoreUpdateInfo marks as ignored.
     */
    public List<LocalAppInfo> geIgnoreApps() {
        List<LocalAppInfo> ignoreApps = new ArrayList<>();
        List<String> appIds = UpdateAppList.getInstance().getUpdatePkgList();
        for (String packageName : appIds) {
            LocalAppInfo localAppInfo = mInstalledApps.get(packageName);
            final AppInfo appInfo = AppInfo.getByPackageName(packageName);
            if (localAppInfo != null && appInfo != null && IgnoreUpdateInfo.isIgnored(appInfo)) {
                ignoreApps.add(localAppInfo);
            }
        }
        return ignoreApps;
    }

    /**
     * Builds the update request from parallel, index-aligned lists, with system apps first.
     * Packages in the stored invalid system list are left out. Every system app sends oldApkHash
     * "0" and source "0". A user app sends its MD5 and the HuanjiManager source only when it is on
     * HuanjiManager's list. Example: system S v10 and unlisted user U v5 give "S,U", "10,5",
     * "0,0", "0,0". The method returns null if nothing remains, and throws on a non-OK response.
     */
    public JSONObject getUpdateInfoFromServer(Collection<LocalAppInfo> installedApps,
                                              boolean isBackground, String ref) throws NetworkException {
        Log.i(TAG, "getUpdateInfoFromServer : start," + "isBackground=" + isBackground);
        List<String> userVersionCodeList = CollectionUtils.newArrayList();
        List<String> userOldApkHashList = CollectionUtils.newArrayList();
        List<String> userPackages = CollectionUtils.newArrayList();
        List<String> userInstalledByMarketList = CollectionUtils.newArrayList();
        List<String> versionCodeList = CollectionUtils.newArrayList();
        List<String> oldApkHashList = CollectionUtils.newArrayList();
        List<String> packagesList = CollectionUtils.newArrayList();
        List<String> installedByMarketList = CollectionUtils.newArrayList();
        List<String> apkSourceList = CollectionUtils.newArrayList();
        List<String> userApkSourceList = CollectionUtils.newArrayList();

        String defaultSource = "0";
        String huanjiApkSource = HuanjiManager.INSTANCE.getApkSource();

        List<String> invalidSystemPackageList = loadInvalidSystemPackageList();
        for (LocalAppInfo localAppInfo : installedApps) {
            if (invalidSystemPackageList.contains(localAppInfo.packageName)) {
                continue;
            }

            if (localAppInfo.isSystem) {
                packagesList.add(localAppInfo.packageName);
                // installedByMarket is collected only for foreground checks, so background
                // requests omit the parameter.
                if (!isBackground) {
                    installedByMarketList.add(PackageManagerCompat.getInstalledByMarket(localAppInfo.packageName));
                }
                versionCodeList.add(String.valueOf(localAppInfo.versionCode));
                oldApkHashList.add("0");
                apkSourceList.add(defaultSource);
            } else {
                userPackages.add(localAppInfo.packageName);
                if (!isBackground) {
                    userInstalledByMarketList.add(PackageManagerCompat.getInstalledByMarket(localAppInfo.packageName));
                }
                userVersionCodeList.add(String.valueOf(localAppInfo.versionCode));
                if (HuanjiManager.INSTANCE.isInHuanjiPkgList(localAppInfo.packageName)) {
                    userOldApkHashList.add(localAppInfo.getSourceMD5());
                    userApkSourceList.add(huanjiApkSource);
                } else {
                    userOldApkHashList.add("0");
                    userApkSourceList.add(defaultSource);
                }
            }
        }
        //系统应用放在前面
        packagesList.addAll(userPackages);
        versionCodeList.addAll(userVersionCodeList);
        oldApkHashList.addAll(userOldApkHashList);
        apkSourceList.addAll(userApkSourceList);

        // Guarded so a background request, which collects no values, adds nothing to the list.
        if (!userInstalledByMarketList.isEmpty()) {
            installedByMarketList.addAll(userInstalledByMarketList);
        }

        if (packagesList.isEmpty()) {
            return null;
        }

        Log.i(TAG, "getUpdateInfoFromServer : middle");
        Connection connection = ConnectionBuilder.newBuilder(Constants.APPS_UPDATE_URL)
                .setUseGet(false).newConnection();

        Parameter param = connection.getParameter();
        param.add("background", isBackground);
        param.add("packageName", TextUtils.join(",", packagesList));
        param.add("versionCode", TextUtils.join(",", versionCodeList));
        if (!installedByMarketList.isEmpty()) {
            param.add("installedByMarket", TextUtils.join(",", installedByMarketList));
        }
        param.add("invalidSystemPackageHash",
                PrefUtils.getString("invalid_system_package_list_hash_for_update", DEFAULT_INVALID_SYSTEM_PACKAGE_HASH, PrefUtils.PrefFile.APP_UPDATE));

        param.add("autoUpdateEnabled", SettingsUtils.shouldAutoUpdateViaWifi());
        param.add("ref", ref);
        param.add("oldApkHash", TextUtils.join(",", oldApkHashList));
        param.add("apkSource", TextUtils.join(",", apkSourceList));
        // Background checks without a free network ask only for base info.
        if (isBackground && !MarketUtils.isFreeNetworkConnected()) {
            param.add("updateInfoLevel", UPDATE_INFO_LEVEL_BASE_INFO);
        }

        Connection.NetworkError error = connection.requestJSON();
        Log.i(TAG, "getUpdateInfoFromServer : end " + " , responseCode : " + error);


        if (error != Connection.NetworkError.OK) {
            throw new NetworkException("NetworkException for check update", getErrorCode(error));
        }

        return connection.getResponse();
    }

    public List<String> getUpdatePkgList() {
        return UpdateAppList.getInstance().getUpdatePkgList();
    }

    /**
     * Non-system subset of a snapshot of the installed list; it waits for loading.
     */
    public List<LocalAppInfo> getUserInstalledApps() {
        List<LocalAppInfo> userInstalledApps = new ArrayList<>();
        List<LocalAppInfo> localAppInfos = getInstalledApps();
        for (LocalAppInfo localAppInfo : localAppInfos) {
            if (!localAppInfo.isSystem) {
                userInstalledApps.add(localAppInfo);
            }
        }
        return userInstalledApps;
    }

    /**
     * Uses the current UpdateAppList order.
     */
    public List<LocalAppInfo> getVisibleUpdateApps(boolean isShowSignError) {
        return getVisibleUpdateApps(UpdateAppList.getInstance().getUpdatePkgList(), isShowSignError);
    }

    /**
     * Defaults to including updates with a signature mismatch.
     */
    public List<LocalAppInfo> getVisibleUpdateApps() {
        return getVisibleUpdateApps(true);
    }

    /**
     * Keeps, in input order, packages that are installed and have a cached AppInfo. It drops
     * signature mismatches when isShowSignError is false, updates hidden as auto-update, and
     * ignored updates.
     */
    public List<LocalAppInfo> getVisibleUpdateApps(List<String> updateAppList, boolean isShowSignError) {
        List<LocalAppInfo> result = new ArrayList<>();
        for (String packageName : updateAppList) {
            LocalAppInfo localAppInfo = mInstalledApps.get(packageName);
            AppInfo appInfo = AppInfo.getByPackageName(packageName);
            if (localAppInfo != null && appInfo != null) {
                if (!isShowSignError && appInfo.isSignatureInconsistent()) {
                    continue;
                }
                if (appInfo.shouldHideAutoUpdate()) {
                    continue;
                }
                if (IgnoreUpdateInfo.isIgnored(appInfo)) {
                    continue;
                }
                result.add(localAppInfo);
            }
        }

        return result;
    }

    public boolean hasUpdateTips(String packageName) {
        return mHasUpdateTipsPackages.contains(packageName);
    }

    /**
     * Reads UpdateAppList directly, so it does not wait for the installed list.
     */
    public boolean hasVisibleUpdateApps() {
        return !UpdateAppList.getInstance().getVisiblePkgList().isEmpty();
    }

    /**
     * Loading runs on the worker, so the listeners fired by ensureInited run on that thread.
     */
    public void initData() {
        mWorkerHandler.post(this::loadLocalAppData);
    }

    /**
     * Clears the flag so the next ensureInited reloads from the package manager. The reload and a
     * foreground update check then run on the worker. Any exception, including a NetworkException,
     * is logged. Until the worker runs, a waiting lookup on another thread performs the reload
     * itself.
     */
    public void initDataAgain() {
        mInstalledApps.isInited = false;
        mWorkerHandler.post(() -> {
            try {
                loadLocalAppData();
                checkUpdateForeground();
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        });
    }

    /**
     * Same resolution rule as getDeepLinkIntent, returning a boolean instead of the intent.
     */
    public boolean isDeeplinkAvailable(String deeplink, String pkgName) {
        if (TextUtils.isEmpty(deeplink) || TextUtils.isEmpty(pkgName)) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
        List<ResolveInfo> resolveInfos = PkgUtils.getAccessAbleIntentActivities(intent);
        if (CollectionUtils.isEmpty(resolveInfos)) return false;
        for (ResolveInfo info : resolveInfos) {
            if (info == null || info.activityInfo == null)
                continue;
            if (TextUtils.equals(info.activityInfo.packageName, pkgName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Non-waiting check; returns false for an empty name and before loading.
     */
    public boolean isInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        return isInstalled(packageName, false);
    }

    /**
     * isSync true waits for the installed list; false reads the map as it stands.
     */
    public boolean isInstalled(String pkgName, boolean isSync) {
        return getLocalAppInfo(pkgName, isSync) != null;
    }

    public boolean isLocalInstalledLoaded() {
        return mInstalledApps.isInited;
    }

    /**
     * Waits for loading; a missing package counts as not a system app.
     */
    public boolean isSystemApp(String pkgName) {
        LocalAppInfo localAppInfo = getLocalAppInfo(pkgName, true);
        return localAppInfo != null ? localAppInfo.isSystem : false;
    }

    public boolean isUpdateAppsDataChecked() {
        return mIsUpdateAppChecked.get();
    }


    /**
     * Strictly older only: local 5 against 6 gives true, and local 6 against 6 gives false. The
     * lookup does not wait, so it returns false before loading.
     */
    public boolean isUpdateable(String packageName, int versionCode) {
        LocalAppInfo appInfo = getLocalAppInfo(packageName);
        if (appInfo != null && appInfo.versionCode < versionCode) {
            return true;
        }
        return false;
    }


    /**
     * Blocks the calling thread until the installed list is loaded, then returns at once on later
     * calls.
     */
    public void loadLocalAppData() {
        mInstalledApps.ensureInited();
    }


    /**
     * Owns the package map, the 64-bit support list and the loaded flag. Every accessor except
     * getAsync and checkSupport64Package waits for loading first.
     */
    private class InstalledApps {
        private File fileDir;

        public InstalledApps() {
            fileDir = mContext.getFilesDir();
            if (!fileDir.exists()) {
                try {
                    fileDir.mkdirs();
                } catch (SecurityException e) {
                    Log.e(TAG, "Error creating file folder" + e.toString(), e);
                }
            }
        }
        /**
         * File name under the app files directory where the raw 64-bit support JSON is cached
         * between runs.
         */
        private static final String SUPPORT_PACKAGES_MARK = "support_package_mark";

        ConcurrentHashMap<String, LocalAppInfo> mInstalledApps =
                CollectionUtils.newConconrrentHashMap();

        List<String> mSupport64Package = CollectionUtils.newCopyOnWriteArrayList();

        /**
         * Volatile so the unsynchronized first check in ensureInited sees a load finished on
         * another thread.
         */
        private volatile boolean isInited;

        LocalAppInfo get(String packageName) {
            ensureInited();
            return mInstalledApps.get(packageName);
        }

        /**
         * Reads without waiting, so it may return null only because loading has not finished.
         */
        LocalAppInfo getAsync(String packageName) {
            return mInstalledApps.get(packageName);
        }

        /**
         * Returns the map's live values view, not a copy; iteration reflects concurrent changes
         * without throwing.
         */
        Collection<LocalAppInfo> localAppInfos() {
            ensureInited();
            return mInstalledApps.values();
        }

        Set<String> packages() {
            ensureInited();
            // The cast makes the call bind to the Map-level keySet() that returns a plain Set,
            // rather than the ConcurrentHashMap overload returning KeySetView.
            return ((AbstractMap<String, LocalAppInfo>) mInstalledApps).keySet();
        }

        int size() {
            ensureInited();
            return mInstalledApps.size();
        }

        void add(LocalAppInfo appInfo) {
            ensureInited();
            mInstalledApps.put(appInfo.packageName, appInfo);
        }

        LocalAppInfo remove(String packageName) {
            ensureInited();
            return mInstalledApps.remove(packageName);
        }

        /**
         * Replaces the in-memory list and writes the raw JSON to the mark file so
         * loadSupport64BitPackage can restore it at the next load. It holds the same monitor as
         * ensureInited and checkSupport64Package.
         */
        void updateSupport64Packages(JSONArray jsonArray) {
            if (jsonArray == null) {
                return;
            }
            synchronized (this) {
                List<String> packageList = DataParser.getSupport64BitPackage(jsonArray);
                mSupport64Package.clear();
                mSupport64Package.addAll(packageList);
                String jsonStr = jsonArray.toString();
                if (!TextUtils.isEmpty(jsonStr)) {
                    File markFile = new File(fileDir, SUPPORT_PACKAGES_MARK);
                    FileUtils.writeToFile(markFile, jsonStr);
                }
            }
        }

        /**
         * Synchronized on the same monitor as ensureInited, so a call made while loading is in
         * progress blocks until loading ends.
         */
        synchronized boolean checkSupport64Package(String packageName) {
            return mSupport64Package.contains(packageName);
        }

        /**
         * Double-checked: the first caller loads while holding the monitor, and concurrent callers
         * block until it finishes. The three notifications run inside the lock on the loading
         * thread.
         */
        void ensureInited() {
            Log.i(TAG,"LocalAppManager ensureInited isInited: "+isInited);
            if (isInited) {
                return;
            }
            synchronized (this) {
                if (isInited) {
                    return;
                }
                init();
                loadSupport64BitPackage();
                // The flag is set once loading is done, so other threads wait here for it, but
                // before the listeners below: one may call get() or add() on this same thread.
                // Because synchronized is re-entrant, that call would otherwise run init() again
                // and recurse.
                isInited = true;
                notifyLocalInstalledLoaded();
                notifyLocalAppLoadListener();
                notifyListChanged();
            }
        }

        /**
         * Skips packages without applicationInfo and collects the rest into a temporary map. They
         * are added together once listing finishes. Existing entries with the same names are
         * replaced, and other existing entries stay.
         */
        void init() {
            Trace.beginSection("loadLocalInstalledApps");
            try {
                Log.i(TAG, "load local apps from system : begin");
                List<PackageInfo> packageInfos = PkgUtils.getInstalledPackages();
                Map<String, LocalAppInfo> newMaps = new HashMap<>();
                for (PackageInfo info : packageInfos) {
                    if (info.applicationInfo == null) {
                        continue;
                    }
                    LocalAppInfo localAppInfo = LocalAppInfo.get(info);
                    newMaps.put(localAppInfo.packageName, localAppInfo);
                }
                mInstalledApps.putAll(newMaps);
                Log.i(TAG, "load local apps from system : finish");
            } catch (Exception e) {
                // A failure while listing packages is only logged. isInited is still set after
                // it, so the map stays partly filled until initDataAgain.
                Log.e(TAG, e.getMessage(), e);
            }
            Trace.endSection();
        }

        /**
         * Leaves the list unchanged when the mark file is missing; read or parse errors are
         * logged.
         */
        void loadSupport64BitPackage() {
            File markFile = new File(fileDir, SUPPORT_PACKAGES_MARK);
            if (!markFile.exists()) {
                return;
            }
            try {
                String jsonStr = FileUtils.readAsString(markFile);
                JSONArray jsonArray = new JSONArray(jsonStr);
                List<String> ss = DataParser.getSupport64BitPackage(jsonArray);
                mSupport64Package.clear();
                mSupport64Package.addAll(ss);
            } catch (Exception e) {
                Log.e(TAG, "load support 64bitPackage cache error", e);
            }
        }
    }

    /**
     * Same blocking load as loadLocalAppData.
     */
    public void waitForLocalInstallLoaded() {
        mInstalledApps.ensureInited();
    }

    /**
     * Builds tracking params tagged with ref, then runs the background check.
     */
    public void checkUpdateBackground(boolean canBeExpired, String ref) {
        HashMap<String, Object> param = AutoUpdateTracker.generateParamsOfCheckUpdate(ref);
        checkUpdateBackground(canBeExpired, param);
    }

    /**
     * Always queries the server, whatever mIsUpdateAppChecked holds. A NetworkException propagates
     * and skips the HD icon step. A foreground HD icon check is not limited to free networks.
     */
    public void checkUpdateForeground() throws NetworkException {
        HashMap<String, Object> param = AutoUpdateTracker.generateParamsOfCheckUpdate("foreground_update");
        checkAllUpdates(false, param);
        tryCheckAndUpdateHDIcons(false);
    }

    /**
     * Order: optional expiry, the full update query if not yet checked, the HD icon check, then
     * the diff query if not yet done. A network failure in the update query returns before the
     * icon and diff steps. A diff failure is only logged, and its flag stays false.
     */
    public void checkUpdateBackground(boolean canBeExpired, HashMap<String, Object> param) {
        if (canBeExpired) {
            setExpired();
        }
        if (!mIsUpdateAppChecked.get()) {
            try {
                checkAllUpdates(true, param);
            } catch (NetworkException e) {
                Log.e(TAG, "network exception when check all updates");
                return;
            }
        }

        tryCheckAndUpdateHDIcons(true);

        if (!mIsDiffChecked.get()) {
            try {
                checkDiffSize();
            } catch (NetworkException e) {
                Log.e(TAG, "network exception when check diff size");
            }
        }
    }

    /**
     * The flag is set only if queryAllDiff returns without throwing.
     */
    public void checkDiffSize() throws NetworkException {
        queryAllDiff();
        mIsDiffChecked.set(true);
    }

    /**
     * Fetches the raw response, then updates the page style, desktop icons and ad params, and
     * merges the normal and second app lists through addAppsToResult. It then records invalid
     * packages, refreshes the 64-bit list and passes useExpId to the analytics params. A null
     * response, when there was nothing to send, returns an empty list and changes none of this
     * state.
     */
    public List<AppInfo> checkUpdateFromServer(Collection<LocalAppInfo> installedApps,
                                               boolean isBackground, String ref) throws NetworkException {
        Log.i(TAG, "checkUpdateFromServer : start");
        JSONObject jsonObject = getUpdateInfoFromServer(installedApps, isBackground, ref);
        Log.i(TAG, "checkUpdateFromServer : end");
        ArrayList<AppInfo> appInfoList = CollectionUtils.newArrayList();
        if (jsonObject == null) {
            return appInfoList;
        }

        DataParser.saveUpdatePageStyle(jsonObject);
        UpdateDesktopOperateIconManager.Companion.getInstance().safeUpdateDesktopIcon(mInstalledApps.localAppInfos(), jsonObject);

        parseAdParams(jsonObject);

        ArrayList<AppInfo> normalAppList = DataParser.getAppList(jsonObject,
                UPDATE_INFO_LEVEL_BASE_INFO);
        ArrayList<AppInfo> miuiAppList = DataParser.getMiuiAppList(jsonObject);

        Log.i(TAG, "checkUpdateFromServer  data parser : end");

        if (normalAppList != null) {
            addAppsToResult(appInfoList, normalAppList);
        }

        HuanjiManager.INSTANCE.removeFromHuanjiPkgList(normalAppList, installedApps);
        HuanjiManager.INSTANCE.trackVirtualExposure(normalAppList);

        if (miuiAppList != null) {
            addAppsToResult(appInfoList, miuiAppList);
        }

        List<String> invalidPackages = new ArrayList<>();

        List<String> normalInvalidPackageList = DataParser.getInvalidPackageList(jsonObject, "invalidPackage");
        List<String> invalidSystemPackageList = DataParser.getInvalidPackageList(jsonObject, "invalidSystemPackageList");
        // optString returns "" when the key is absent, so the stored list and hash are updated
        // only when the server sends a hash.
        String invalidSystemPackageHash = jsonObject.optString("invalidSystemPackageHash");
        invalidPackages.addAll(normalInvalidPackageList);
        invalidPackages.addAll(invalidSystemPackageList);
        if (!TextUtils.isEmpty(invalidSystemPackageHash)) {
            invalidPackages.addAll(normalInvalidPackageList);
            PrefUtils.setString("invalid_system_package_list_hash_for_update", invalidSystemPackageHash, PrefUtils.PrefFile.APP_UPDATE);
            // Joined with ", " so loadInvalidSystemPackageList can split it back the same way; the
            // hash and list are written together.
            PrefUtils.setString("invalid_system_package_list_for_update", TextUtils.join(", ", invalidSystemPackageList), PrefUtils.PrefFile.APP_UPDATE);
        }
        mInvalidPackageList.addAll(invalidPackages);

        Log.i(TAG, "checkUpdateFromServer  filter package : end");

        JSONArray support64BitPackagesJsonArray = jsonObject
                .optJSONArray("support64Pkgs");

        // An absent or empty array leaves the current 64-bit list and its cache file untouched.
        if (support64BitPackagesJsonArray != null && support64BitPackagesJsonArray.length() != 0) {
            mInstalledApps.updateSupport64Packages(support64BitPackagesJsonArray);
        }

        Log.i(TAG, "checkUpdateFromServer  support64BitPackagesJsonArray : end");

        String useExpId = jsonObject.optString("useExpId");
        OneTrackParams.addUseExpId(useExpId);

        return appInfoList;
    }

    /**
     * isSync true goes through get, which waits for loading; false uses getAsync, which may miss
     * packages until the first load completes.
     */
    public LocalAppInfo getLocalAppInfo(String packageName, boolean isSync) {
        if (isSync) {
            return mInstalledApps.get(packageName);
        } else {
            return mInstalledApps.getAsync(packageName);
        }
    }
}
