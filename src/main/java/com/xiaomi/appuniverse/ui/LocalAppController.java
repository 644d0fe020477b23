/*
 * Keeps one app-wide hub between LocalAppManager and the UI. It forwards the manager's list,
 * content and install/remove events to weakly held listeners, and runs the background loads for
 * installed apps and for update info. An update check runs in two chained phases,
 * BaseUpdateInfoLoader and then DiffLoader, started from checkUpdate after a delay. The flags
 * mIsUpdateDataLoading, mIsUpdateAppsChecked and mIsDiffChecked record which phase has run, and
 * they gate both new checks and content notifications. One-shot callbacks wait in sets that are
 * emptied after delivery, or are answered at once when the result is already known.
 */
package com.xiaomi.appuniverse.ui;

import android.os.AsyncTask;
import android.os.Trace;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.common.network.connection.NetworkException;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.data.LocalAppManager.AppInstallRemoveListener;
import com.xiaomi.appuniverse.data.LocalAppManager.LocalAppInfoUpdateListener;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.util.Algorithms;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TalkBackUtil;
import com.xiaomi.appuniverse.util.ThreadExecutors;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UserAgreement;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The central management for {@link LocalAppInfo}.
 */
public class LocalAppController {

    /**
     * One-shot callback: fired once installed-app data is loaded, then dropped from the pending
     * set.
     */
    public interface LoadLocalAppsCallback {
        void onLoaded();
    }

    /**
     * One-shot callback for the first update-check phase; onFailed receives the NetworkException
     * error code, which is never 0 because 0 means success.
     */
    public interface CheckUpdateCallback {
        void onSuccess();

        void onFailed(int errorCode);
    }

    private static final String TAG = "LocalAppController";

    /**
     * Delay before an update check requested by the UI starts.
     */
    private static final long CHECK_UPDATE_BY_UI_DELAY = 1000 * 4;

    /**
     * Created during class initialization, which the JVM runs once, so getInstance needs no
     * locking.
     */
    private static LocalAppController sInstance = new LocalAppController();

    /**
     * Set only when DiffLoader succeeds; it starts at 0, so the first checkUpdate always passes
     * the 30-minute age test.
     */
    private long mLastCheckTime;

    private LocalAppManager mLocalAppManager;

    /**
     * Weak references keep this singleton from holding registered UI objects alive; cleared
     * references are skipped when notifying.
     */
    private Set<WeakReference<LocalAppInfoUpdateListener>> mListeners = CollectionUtils.newCopyOnWriteArraySet();
    private Set<WeakReference<AppInstallRemoveListener>> mInstallRemoveListeners = CollectionUtils.newCopyOnWriteArraySet();
    /**
     * Pending one-shot callbacks; notifyUpdateChecked and LocalAppInfoLoader.onPostExecute empty
     * these sets after delivering, so each registration fires at most once.
     */
    private Set<WeakReference<CheckUpdateCallback>> mCheckUpdateCallbacks = CollectionUtils.newHashSet();
    private Set<WeakReference<LoadLocalAppsCallback>> mLoadLocalAppsCallbacks = CollectionUtils.newHashSet();

    /**
     * Set once the installed-app loader has started and never reset here, so loadLocalApps starts
     * at most one LocalAppInfoLoader.
     */
    private boolean mIsLocalAppsRequested = false;
    /**
     * True from the moment a phase is scheduled until DiffLoader finishes or BaseUpdateInfoLoader
     * fails; while it is true, checkUpdate schedules nothing new.
     */
    private boolean mIsUpdateDataLoading = false;

    /**
     * Whether the local update list has been checked.
     */
    private boolean mIsUpdateAppsChecked = false;
    /**
     * Whether the second phase (DiffLoader) has succeeded since the last reset in checkUpdate.
     */
    private boolean mIsDiffChecked = false;


    /**
     * Field initializers run before this body, so mListener and mAppInstallRemoveListener are
     * already built even though they are declared below.
     */
    private LocalAppController() {
        mLocalAppManager = LocalAppManager.getManager();

        mLocalAppManager.addUpdateListener(mListener);
        mLocalAppManager.addInstallRemoveListener(mAppInstallRemoveListener);
    }

    /**
     * Relays the manager's events to this controller's own listeners; the no-argument overloads
     * pass null, meaning the whole list or content changed.
     */
    private LocalAppInfoUpdateListener mListener = new LocalAppInfoUpdateListener() {

        @Override
        public void onListChanged() {
            notifyListChanged(null);
        }

        @Override
        public void onContentChanged() {
            notifyContentChanged(null);
        }

        @Override
        public void onLocalInstalledLoaded() {
            notifyLocalInstalledLoaded();
        }

        @Override
        public void onListChanged(LocalAppInfo localAppInfo) {
            notifyListChanged(localAppInfo);
        }

        @Override
        public void onContentChanged(LocalAppInfo localAppInfo) {
            notifyContentChanged(localAppInfo);
        }
    };

    private AppInstallRemoveListener mAppInstallRemoveListener = new AppInstallRemoveListener() {

        @Override
        public void onAppRemoved(String pkgName) {
            notifyAppRemoved(pkgName);
        }

        @Override
        public void onAppInstalled(String pkgName) {
            notifyAppInstalled(pkgName);
        }
    };

    /**
     * First phase: fetches update info off the main thread and turns a NetworkException into its
     * error code, where 0 means success.
     */
    private class BaseUpdateInfoLoader extends AsyncTask<Void, Void, Void> {

        private int mErrorCode = 0;

        @Override
        public Void doInBackground(Void... voids) {
            Trace.beginSection("BaseUpdateInfoLoader");
            try {
                mLocalAppManager.checkUpdateForeground();
            } catch (NetworkException e) {
                mErrorCode = e.getErrorCode();
            }
            Trace.endSection();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // On success mIsUpdateDataLoading stays true because DiffLoader is chained straight
            // away and clears the flag when it ends; callbacks hear of success before the diff
            // result is known.
            boolean success = mErrorCode == 0;
            if (success) {
                // Check for differences
                mIsUpdateAppsChecked = true;
                // mIsUpdateAppsChecked is set first because notifyContentChanged drops events
                // until it is true.
                notifyContentChanged(null);
                notifyUpdateChecked(0);
                new DiffLoader().executeOnExecutor(ThreadExecutors.EXECUTOR_ASYNC_TASK);
            } else {
                // On failure the loading flag is cleared and mIsUpdateAppsChecked stays false, so
                // the next checkUpdate retries the first phase.
                mIsUpdateDataLoading = false;
                notifyUpdateChecked(mErrorCode);
            }
        }
    }

    /**
     * Second phase: runs checkDiffSize off the main thread, either chained after the first phase
     * or alone when it is the only phase still missing.
     */
    private class DiffLoader extends AsyncTask<Void, Void, Void> {

        private int mErrorCode = 0;

        @Override
        public Void doInBackground(Void... voids) {
            Trace.beginSection("checkDiffSize");
            try {
                mLocalAppManager.checkDiffSize();
            } catch (NetworkException e) {
                mErrorCode = e.getErrorCode();
            }
            Trace.endSection();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // The flag is cleared on both outcomes; on failure mIsDiffChecked stays false, so a
            // later checkUpdate schedules only this phase, even within 30 minutes.
            mIsUpdateDataLoading = false;
            boolean success = mErrorCode == 0;
            if (success) {
                mIsDiffChecked = true;
                // The time is recorded only here, so a check counts as fresh for the 30-minute
                // window only after both phases have succeeded.
                mLastCheckTime = System.currentTimeMillis();
                notifyContentChanged(null);
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Loads installed-app data off the main thread, then in onPostExecute tells every pending
     * LoadLocalAppsCallback and empties the set.
     */
    private class LocalAppInfoLoader extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            mLocalAppManager.loadLocalAppData();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            for (WeakReference<LoadLocalAppsCallback> ref : mLoadLocalAppsCallbacks) {
                LoadLocalAppsCallback callback = ref.get();
                if (callback != null) {
                    callback.onLoaded();
                }
            }
            mLoadLocalAppsCallbacks.clear();
        }
    }

    /**
     * Answers at once if the manager already has installed apps loaded; otherwise holds the
     * callback weakly until LocalAppInfoLoader finishes. A null callback is ignored.
     */
    private void addLocalAppsLoadedCallbackOrNotify(LoadLocalAppsCallback callback) {
        if (callback == null) {
            return;
        }

        if (mLocalAppManager.isLocalInstalledLoaded()) {
            callback.onLoaded();
        } else {
            Algorithms.addWeakReference(mLoadLocalAppsCallbacks, callback);
        }
    }

    public static LocalAppController getInstance() {
        return sInstance;
    }

    /**
     * Listeners are called from a Runnable handed to MarketApp.runOnMainThread rather than from
     * the caller's stack.
     */
    private void notifyAppInstalled(String pkgName) {
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<AppInstallRemoveListener> ref : mInstallRemoveListeners) {
                    AppInstallRemoveListener listener = ref.get();
                    if (listener != null) {
                        listener.onAppInstalled(pkgName);
                    }
                }
            }
        });
    }

    private void notifyAppRemoved(String pkgName) {
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<AppInstallRemoveListener> ref : mInstallRemoveListeners) {
                    AppInstallRemoveListener listener = ref.get();
                    if (listener != null) {
                        listener.onAppRemoved(pkgName);
                    }
                }
            }
        });
    }

    /**
     * Uses runOnMainThreadImmediately, unlike the other notify methods. Until the first update
     * phase succeeds, content events are dropped rather than queued; a null item means the whole
     * content changed.
     */
    private void notifyContentChanged(final LocalAppInfo localAppInfo) {
        MarketApp.runOnMainThreadImmediately(new Runnable() {
            @Override
            public void run() {
                if (!mIsUpdateAppsChecked) {
                    return;
                }

                if (mListeners != null) {
                    for (WeakReference<LocalAppInfoUpdateListener> ref : mListeners) {
                        LocalAppInfoUpdateListener listener = ref.get();
                        if (listener != null) {
                            if (localAppInfo == null) {
                                listener.onContentChanged();
                            } else {
                                listener.onContentChanged(localAppInfo);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * A null item means the list as a whole changed; with TalkBack on, events that arrive before
     * the first update phase succeeds are dropped, not delayed.
     */
    private void notifyListChanged(final LocalAppInfo localAppInfo) {
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // With TalkBack enabled, list updates wait until the update check is done.
                if (TalkBackUtil.INSTANCE.isTalkBackEnable() && !mIsUpdateAppsChecked) {
                    return;
                }

                if (mListeners != null) {
                    for (WeakReference<LocalAppInfoUpdateListener> ref : mListeners) {
                        LocalAppInfoUpdateListener listener = ref.get();
                        if (listener != null) {
                            if (localAppInfo == null) {
                                listener.onListChanged();
                            } else {
                                listener.onListChanged(localAppInfo);
                            }
                        }
                    }
                }
            }
        });
    }

    private void notifyLocalInstalledLoaded() {
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<LocalAppInfoUpdateListener> ref : mListeners) {
                    LocalAppInfoUpdateListener listener = ref.get();
                    if (listener != null) {
                        listener.onLocalInstalledLoaded();
                    }
                }
            }
        });
    }

    /**
     * Called from BaseUpdateInfoLoader.onPostExecute: errorCode 0 gives onSuccess and any other
     * value gives onFailed(errorCode). The set is then emptied, so callers must register again for
     * the next check.
     */
    private void notifyUpdateChecked(int errorCode) {
        for (WeakReference<CheckUpdateCallback> ref : mCheckUpdateCallbacks) {
            CheckUpdateCallback callback = ref.get();
            if (callback == null) {
                continue;
            }
            if (errorCode == 0) {
                callback.onSuccess();
            } else {
                callback.onFailed(errorCode);
            }
        }
        mCheckUpdateCallbacks.clear();
    }

    public void addInstallRemoveListener(AppInstallRemoveListener listener) {
        Algorithms.addWeakReference(mInstallRemoveListeners, listener);
    }

    /**
     * Once the first phase has succeeded, the callback gets onSuccess right away, even while
     * DiffLoader is still running; otherwise it waits for the first phase that is running or
     * scheduled. A null callback is ignored.
     */
    public void addUpdateCheckedCallbackOrNotify(CheckUpdateCallback callback) {
        if (callback == null) {
            return;
        }

        if (mIsUpdateAppsChecked) {
            callback.onSuccess();
        } else {
            Algorithms.addWeakReference(mCheckUpdateCallbacks, callback);
        }
    }

    /**
     * Replays state to the new listener at once on the calling thread: onListChanged if installed
     * apps are loaded, and onContentChanged if the first update phase has succeeded.
     */
    public void addUpdateListener(LocalAppInfoUpdateListener listener) {
        Algorithms.addWeakReference(mListeners, listener);

        if (mLocalAppManager.isLocalInstalledLoaded()) {
            listener.onListChanged();
        }

        if (mIsUpdateAppsChecked) {
            listener.onContentChanged();
        }
    }

    /**
     * Passes on to the two-argument form only when UserAgreement.allowConnectNetwork() is true;
     * otherwise it logs and returns.
     */
    public void checkUpdate(boolean force) {
        if (!UserAgreement.allowConnectNetwork()) {
            Log.i(TAG, "checkUpdate allowConnectNetwork is false");
            return;
        }
        checkUpdate(force, null);
    }

    public List<LocalAppInfo> getIgnoreApps() {
        return mLocalAppManager.geIgnoreApps();
    }

    public long getLastCheckUpdateTime() {
        return mLastCheckTime;
    }

    /**
     * Returns the package names of getVisibleUpdateApps in the same order.
     */
    public List<String> getUpdatablePkgNameList() {
        List<String> list = new ArrayList<>();

        List<LocalAppInfo> appInfoList = mLocalAppManager.getVisibleUpdateApps();
        for (LocalAppInfo localAppInfo : appInfoList) {
            list.add(localAppInfo.packageName);
        }

        return list;
    }

    public List<LocalAppInfo> getUpdateApps() {
        return mLocalAppManager.getVisibleUpdateApps();
    }

    public void ignoreUpdate(String pkgName, int versionCode) {
        mLocalAppManager.addIgnore(pkgName, versionCode);
    }

    /**
     * Reports loading only during the first phase; once mIsUpdateAppsChecked is true, a running
     * DiffLoader reads as not loading.
     */
    public boolean isUpdateDataLoading() {
        return !mIsUpdateAppsChecked && mIsUpdateDataLoading;
    }

    /**
     * Must be called on the UI thread. The callback is registered before the early return, so a
     * caller arriving while a load is in flight is still told when LocalAppInfoLoader finishes.
     */
    public void loadLocalApps(LoadLocalAppsCallback callback) {
        ThreadUtils.ensureUIThread();

        addLocalAppsLoadedCallbackOrNotify(callback);
        if (mIsLocalAppsRequested) {
            return;
        }

        // If apps are already loaded, no loader starts and mIsLocalAppsRequested stays false.
        if (!mLocalAppManager.isLocalInstalledLoaded()) {
            mIsLocalAppsRequested = true;
            new LocalAppInfoLoader().executeOnExecutor(ThreadExecutors.EXECUTOR_ASYNC_TASK);
        }
    }

    public void removeAppInstallRemoveListener(AppInstallRemoveListener listener) {
        Algorithms.removeWeakReference(mInstallRemoveListeners, listener);
    }

    public void removeIgnore(String pkgName) {
        mLocalAppManager.removeIgnore(pkgName);
    }

    public void removeUpdateListener(LocalAppInfoUpdateListener listener) {
        Algorithms.removeWeakReference(mListeners, listener);
    }

    /**
     * Same as the two-argument ignoreUpdate, passing -1 in place of a version code.
     */
    public void ignoreUpdate(String pkgName) {
        mLocalAppManager.addIgnore(pkgName, -1);
    }

    /**
     * This overload takes an install/remove listener and does the same as
     * removeAppInstallRemoveListener.
     */
    public void removeUpdateListener(AppInstallRemoveListener listener) {
        Algorithms.removeWeakReference(mInstallRemoveListeners, listener);
    }

    /**
     * Must be called on the UI thread. When MarketUtils.needCheckUpdate() is false, the callback
     * gets onSuccess and nothing runs; a check already running is never restarted, and the
     * callback simply joins it.
     */
    public void checkUpdate(boolean force, CheckUpdateCallback callback) {
        ThreadUtils.ensureUIThread();
        if (!MarketUtils.needCheckUpdate()) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        if (!mIsUpdateDataLoading) {
            // 60*1000*30 is 1,800,000 ms (30 minutes). If the last success was at t, an unforced
            // call at t+20 min keeps both flags, schedules nothing and answers onSuccess; a call
            // at t+31 min resets both flags and schedules the full two-phase check.
            if (force || System.currentTimeMillis() - mLastCheckTime >= (60*1000*30)) {
                Log.d(TAG, "checkUpdate started by UI");
                mIsUpdateAppsChecked = false;
                mIsDiffChecked = false;
            }
            if (!mIsUpdateAppsChecked) {
                mIsUpdateDataLoading = true;
                // Each phase starts through runOnMainThreadNotBefore after
                // CHECK_UPDATE_BY_UI_DELAY (4000 ms); the loading flag is set now, so repeated
                // calls during the wait schedule nothing more.
                ThreadUtils.runOnMainThreadNotBefore(new Runnable() {
                    @Override
                    public void run() {
                        new BaseUpdateInfoLoader().executeOnExecutor(ThreadExecutors.EXECUTOR_ASYNC_TASK);
                    }
                }, CHECK_UPDATE_BY_UI_DELAY);
            } else if (!mIsDiffChecked){
                mIsUpdateDataLoading = true;
                ThreadUtils.runOnMainThreadNotBefore(new Runnable() {
                    @Override
                    public void run() {
                        new DiffLoader().executeOnExecutor(ThreadExecutors.EXECUTOR_ASYNC_TASK);
                    }
                }, CHECK_UPDATE_BY_UI_DELAY);
            }
        }
        // Registered after scheduling: if mIsUpdateAppsChecked was just reset or is still false,
        // the callback waits for the first phase; otherwise it is answered now.
        addUpdateCheckedCallbackOrNotify(callback);
    }
}
