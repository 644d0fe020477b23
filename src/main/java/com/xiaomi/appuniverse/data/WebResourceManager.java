/*
 * Keeps the app's current web-resource state in a lazily created, process-wide singleton: the
 * folder and version of the unpacked web files, the page configuration and the client
 * configuration. Construction and every refresh build a fresh Config snapshot. It first picks a
 * web-resource folder: debug storage, a stored version, or the prebuilt zip unpacked from assets.
 * It then reads the page and client configs, preferring files in the app files directory over
 * bundled assets. Update checks go to WebResourceService through an intent; once updates are
 * flagged, tryRefreshWebRes rebuilds the snapshot and notifies listeners and the event bus.
 */
package com.xiaomi.appuniverse.data;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.model.TabInfo;
import com.xiaomi.appuniverse.service.CloudConfigSyncService;
import com.xiaomi.appuniverse.service.WebResourceService;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.IOUtils;
import com.xiaomi.appuniverse.util.LazyInitObject;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UserAgreement;
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;

/**
 * Manager of web resources: the page configuration, the client config and the local web files.
 */
public class WebResourceManager {
    public static final String PAGE_CONFIG_NAME = "page_configuration";
    public static final String CLIENT_CONFIG_NAME = "client_config";

    /**
     * Marks a URL as a local web-resource page; getResolvedUrl treats a URL that has a further
     * slash after this prefix as an absolute file path instead.
     */
    public static final String WEB_RES_LOCAL_PREFIX = "file://";

    public static final String WEB_RES_ZIP_NAME = "web-res.zip";
    public static final String WEB_RES_DIR_PREFIX = "web-res-";

    private static final String TAG = "WebResourceManager";
    private static final String MARKET_FILE_DIR = "/data/data/com.xiaomi.appuniverse/files";
    private static final String WEB_RES_DIR_PREFIX_DEBUG = "/web-res-debug";
    /**
     * Preference key holding the wall-clock time of the last throttled update check, compared
     * against a one-day window.
     */
    private static final String KEY_LAST_INTERVAL_CHECK_WEB_RES_TIME = "last_interval_check_web_res_time";
    public static final int DEFAULT_RES_VERSION = 0;

    /**
     * Computed on the first get() from the prebuilt web resource, then reused by every later call.
     */
    private static LazyInitObject<Integer> webResPrebuildVersion = new LazyInitObject<Integer>() {
        @Override
        protected Integer init() {
            return WebResourceUtils.getWebResPreBuildVersion();
        }
    };

    /**
     * Called synchronously by refresh, on the refreshing thread, after the new snapshot is in
     * place.
     */
    public interface UpdateListener {
        void onWebResourceUpdated();
    }

    /**
     * Volatile so the double-checked locking in getManager publishes a fully constructed instance.
     */
    private static volatile WebResourceManager sManager;

    private Context mContext = AppGlobals.getContext();
    private File fileDir;
    /**
     * Replaced as a whole by refresh, so readers see either the old snapshot or the new one.
     */
    private volatile Config config;
    /**
     * Copy-on-write so refresh can iterate while other threads add or remove listeners; adding the
     * same listener twice keeps one entry.
     */
    private volatile Set<UpdateListener> updateListeners =
            new CopyOnWriteArraySet<>();

    /**
     * Set through setWebResUpdated and cleared by tryRefreshWebRes once the pending resources are
     * applied.
     */
    private boolean isWebResUpdated = false;

    /**
     * Pages load from external storage only in debug builds, and only when the debug web-res
     * folder exists as a directory.
     */
    public static boolean checkIfLoadPageFromStorage() {
        if (!MarketUtils.DEBUG) {
            return false;
        }

        String webResFileDir = getDebugWebResFileDir();
        File debugWebResFileDir = new File(webResFileDir);
        return debugWebResFileDir.exists() && debugWebResFileDir.isDirectory();
    }

    /**
     * Returns an empty string when external storage is unavailable, so callers cannot assume a
     * usable path.
     */
    public static String getDebugWebResFileDir() {
        String debugWebDirPath = "";
        File externalFilesDir = AppGlobals.getContext().getExternalFilesDir(null);
        if (externalFilesDir != null) {
            String filePath = externalFilesDir.getAbsolutePath();

            debugWebDirPath = filePath + WEB_RES_DIR_PREFIX_DEBUG;
        }

        return debugWebDirPath;
    }

    /**
     * The unlocked read avoids locking once the instance exists; the second check inside the lock
     * stops two threads from both constructing it, which would read all configs twice.
     */
    public static WebResourceManager getManager() {
        if (sManager == null) {
            synchronized (WebResourceManager.class) {
                if (sManager == null) {
                    sManager = new WebResourceManager();
                }
            }
        }

        return sManager;
    }

    public static int getWebResPrebuildVersion() {
        return webResPrebuildVersion.get();
    }

    /**
     * True only once getManager has finished construction; WebResourceObserver uses it to decide
     * whether callers must wait.
     */
    public static boolean hasInit() {
        return sManager != null;
    }

    /**
     * Reads the bundled rank_tabInfo asset. Returns null when the content is empty, or when
     * opening or parsing throws, because every exception is only logged.
     */
    public static TabInfo parseRankTabInfo() {
        try {
            InputStream inputStream = AppGlobals.getContext().getAssets().open("rank_tabInfo");
            String tabInfoJsonStr = IOUtils.readStringFromStream(inputStream);
            if (!TextUtils.isEmpty(tabInfoJsonStr)) {
                OverlayedJSONObject tabJson = new OverlayedJSONObject(tabInfoJsonStr);
                return TabInfo.fromJSON(tabJson, false);
            }
        } catch (Exception e) {
            Log.d(TAG, "exception e: " + e);
        }
        return null;
    }

    /**
     * Does nothing until the user allows network access. Otherwise, after delayMillis, it runs the
     * update check and then the cloud config sync in that order on one background task; the check
     * is throttled to once a day when shouldIntervalLimit is set.
     */
    public static void startCheckAndUpdateWebResource(long delayMillis, final boolean shouldIntervalLimit) {
        if (!UserAgreement.allowConnectNetwork()) {
            return;
        }

        ThreadUtils.runInAsyncTaskDelayed(new Runnable() {
            @Override
            public void run() {
                WebResourceManager.getManager().checkAndUpdateWebResource(false, shouldIntervalLimit);
                CloudConfigSyncService.sync();
            }
        }, delayMillis);
    }

    /**
     * Null listeners are dropped, so refresh never calls through a null.
     */
    public void addUpdateListener(UpdateListener listener) {
        if (listener != null) {
            updateListeners.add(listener);
        }
    }

    /**
     * 检查并删除目录下旧版本的web-res-*目录
     */
    public void checkAndDeleteOlderDirs(int keepPageConfigVersion, int keepWebResVersion) {
        // Deletes web-res folders from the stored initial version up to, but not including, the
        // larger kept version, skipping both kept versions. Example: stored 3 with keeps 5 and 6
        // loops over 3, 4 and 5; it deletes 3 and 4 and skips 5. With no stored value the loop
        // starts at -1, and a start at or above the limit deletes nothing.
        int oldWebResVersion = PrefUtils.getInt("pref_init_web_res_version", -1);
        int toWebResVersion = Math.max(keepPageConfigVersion, keepWebResVersion);
        Log.d(TAG, "[checkAndDeleteOlderDirs] : delete older dir , start version = " + oldWebResVersion);
        for (int i = oldWebResVersion; i < toWebResVersion; i ++) {
            if (i != keepPageConfigVersion && i != keepWebResVersion) {
                File webResourceDir = getWebResourceDir(i);
                if (webResourceDir.exists()) {
                    // A failed removal is only logged; the loop goes on to the next version.
                    boolean ret = FileUtils.remove(webResourceDir.getAbsolutePath());
                    if (!ret) {
                        Log.e(TAG, "[checkAndDeleteOlderDirs] : delete older dir "
                                + webResourceDir.getAbsolutePath() + " failed.");
                    } else {
                        Log.i(TAG, "[checkAndDeleteOlderDirs] : " + webResourceDir.getAbsolutePath()
                                + " deleted succeed.");
                    }
                }
            }
        }
    }

    /**
     * With withLimit, runs at most once per 24 hours by the stored timestamp; a negative delta,
     * from a clock set back, also counts as due. The timestamp is written before the service
     * starts, so even a failed update waits a full day. The service gets command 1 and the
     * background flag.
     */
    public void checkAndUpdateWebResource(final boolean fromBackground, boolean withLimit) {
        if (withLimit) {
            long lastCheckTime = System.currentTimeMillis();
            long delta = lastCheckTime - PrefUtils.getLong(KEY_LAST_INTERVAL_CHECK_WEB_RES_TIME);
            if (delta < 0|| delta >= 24 * 60 * 60 * 1000) {
                PrefUtils.setLong(KEY_LAST_INTERVAL_CHECK_WEB_RES_TIME, lastCheckTime);
            } else {
                return;
            }
        }

        // Starting the service is moved off the calling thread.
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mContext, WebResourceService.class);
                intent.putExtra("extra_command", 1);
                intent.putExtra("update_config_background", fromBackground);
                AppGlobals.startService(intent);
            }
        });
    }

    public void dump(PrintWriter writer) {
        writer.println("web-res-version: " + config.webResVersion + ", page-version: " + config.pageConfig.versionCode + ", client-config: " + config.clientConfig.versionCode);
    }

    /**
     * Unlike checkAndUpdateWebResource, this skips the daily throttle and marks the request to the
     * service as forced.
     */
    public void forceCheckAndUpdateWebResource() {
        ThreadUtils.runInAsyncTask(() -> {
            Intent intent = new Intent(mContext, WebResourceService.class);
            intent.putExtra("extra_command", 1);
            intent.putExtra("force", true);
            AppGlobals.startService(intent);
        });
    }

    public ClientConfig getClientConfig() {
        return config.clientConfig;
    }

    /**
     * Reads the preference once and caches it in lastShowRankTime; later calls return the cached
     * value.
     */
    public long getLastShowRankTime() {
        if (lastShowRankTime == null) {
            lastShowRankTime = PrefUtils.getLong("lastShowRankTime", 0L);
        }
        return lastShowRankTime.longValue();
    }

    /**
     * Rereads the client config from storage on every call instead of returning the snapshot's
     * copy.
     */
    public ClientConfig getNewClientConfig() {
        return config.readClientConfig();
    }

    public PageConfig getPageConfig() {
        return config.pageConfig;
    }

    public long getPageConfigVersion() {
        return getPageConfig().versionCode;
    }

    public String getResolvedUrl(String url) {
        if (!url.startsWith(WEB_RES_LOCAL_PREFIX) || url.startsWith(WEB_RES_LOCAL_PREFIX + "/")) {
            // not web res URL
            return url;
        }

        // Every assignment of webResDirPath includes the prefix, so a shorter value is the empty
        // default, left when initWebRes set no folder.
        if (config.webResDirPath.length() < WEB_RES_LOCAL_PREFIX.length()) {
            // unusual, web res not exists yet
            return url;
        }

        String webResDir = config.webResDirPath.substring(WEB_RES_LOCAL_PREFIX.length());
        String urlInResource = url.substring(WEB_RES_LOCAL_PREFIX.length());
        return WEB_RES_LOCAL_PREFIX + FileUtils.concatFileNameIgnoreException(webResDir, urlInResource);
    }

    public String getWebResDirPath(int version) {
        return getWebResourceDir(version).getAbsolutePath();
    }

    /**
     * Appends relativeFilePath directly to the folder path with no separator, so it has to start
     * with one.
     */
    public String getWebResFilePath(String relativeFilePath) {
        File webResourceDir = getWebResourceDir(getWebResVersion());
        return webResourceDir.getAbsolutePath() + relativeFilePath;
    }

    public String getWebResMd5() {
        return config.webResMd5;
    }

    public int getWebResVersion() {
        return config.webResVersion;
    }

    public File getWebResourceDir(int version) {
        return WebResourceUtils.getWebResourceDir(fileDir, version);
    }

    public String getWebResourceWhiteListMd5() {
        return config.webResourceWhiteListMd5;
    }

    /**
     * Exact string match against the whitelist loaded from preferences; false while no set is
     * loaded.
     */
    public boolean hitResourcePage(String url) {
        if (config == null || config.resourcePageWhiteSet == null) {
            return false;
        }

        return config.resourcePageWhiteSet.contains(url);
    }

    public boolean isLocalPage(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (url.startsWith(WebResourceManager.WEB_RES_LOCAL_PREFIX)) {
            return true;
        }
        return false;
    }

    public boolean isWebResUpdated() {
        return isWebResUpdated;
    }

    /**
     * refresh web resource config
     */
    public void refresh() {
        // The new Config rereads the folder, the page config and the client config. The current
        // client config object is passed in and partly updated from the reread one, so values set
        // through setClientConfig carry over.
        config = new Config(config.clientConfig);
        Log.i(TAG, "apply web res: " + config.webResVersion + ", page config: " + config.pageConfig.versionCode);

        // Listeners run on this thread before the event bus post.
        for (UpdateListener updateListener : updateListeners) {
            updateListener.onWebResourceUpdated();
        }
        // The event carries the applied version so subscribers can tell which resource set is now
        // active.
        MarketTabActivity.WebResUpdateData webResUpdateData = new MarketTabActivity.WebResUpdateData(MarketTabActivity.WebResourceUpdateStatus.RESOURCE_UPDATE);
        webResUpdateData.setWebResVersion(config.webResVersion);
        EventBusWrapper.post(webResUpdateData);
    }

    public void removeUpdateListener(UpdateListener listener) {
        if (listener != null) {
            updateListeners.remove(listener);
        }
    }

    /**
     * Changes only the current snapshot; a later refresh keeps this object and partly updates it
     * from storage.
     */
    public void setClientConfig(ClientConfig clientConfig) {
        config.clientConfig = clientConfig;
    }

    private Long lastShowRankTime = null;

    /**
     * Writes the current time to preferences only when more than one day has passed since the
     * cached last-shown time.
     */
    public void setLastShowRankTime() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - getLastShowRankTime() > 24 * 60 * 60 * 1000L) {
            PrefUtils.setLong("lastShowRankTime", currentTime);
        }
    }

    public void setWebResUpdated(boolean webResUpdated) {
        isWebResUpdated = webResUpdated;
    }

    /**
     * Applies pending resources once per setWebResUpdated(true): refresh, record the apply time,
     * then clear the flag.
     */
    public void tryRefreshWebRes() {
        if (isWebResUpdated) {
            WebResourceManager.getManager().refresh();
            PrefUtils.setLong("last_web_res_update_time", System.currentTimeMillis());
            setWebResUpdated(false);
        }
    }

    /**
     * Private so that only getManager creates an instance. A missing files folder is created, and
     * a SecurityException is only logged. Building the first snapshot can unzip assets, so this
     * may be slow.
     */
    private WebResourceManager() {
        MarketUtils.initDebugIfNeed();

        fileDir = mContext.getFilesDir();
        if (!fileDir.exists()) {
            try {
                fileDir.mkdirs();
            } catch (SecurityException ex) {
                Log.e(TAG, "Error creating file folder" + ex.toString(), ex);
            }
        }
        config = new Config();
    }

    /**
     * Returns true when the stored page config must not be read: either it is absent, or the
     * one-shot force_use_asset_page_config flag (default true) is still set and the file was
     * deleted. Example: the first run with a stored file reads the flag as true, clears it and
     * deletes the file, so assets are used; later runs return false and read the file. A failed
     * delete also returns false.
     */
    private boolean checkAndDeletePageConfiguration(File pageConfigFile) {
        if (!pageConfigFile.exists()) {
            PrefUtils.setBoolean("force_use_asset_page_config", false);
            Log.i(TAG, "checkAndDeletePageConfiguration pageConfigFile.exists = false");
            return true;
        }

        if (!PrefUtils.getBoolean("force_use_asset_page_config", true)) {
            return false;
        }

        PrefUtils.setBoolean("force_use_asset_page_config", false);
        boolean ret = FileUtils.remove(pageConfigFile.getAbsolutePath());
        if (!ret) {
            Log.e(TAG, "[checkAndDeletePageConfiguration] : delete older dir "
                    + pageConfigFile.getAbsolutePath() + " failed.");
            return false;
        } else {
            Log.i(TAG, "[checkAndDeletePageConfiguration] : " + pageConfigFile.getAbsolutePath()
                    + " deleted succeed.");
        }

        return true;
    }

    /**
     * One snapshot of web-resource state; its constructor fills every field, and only clientConfig
     * is replaced later, through setClientConfig.
     */
    private class Config {
        private int webResVersion = 0;
        private String webResDirPath = "";
        private String webResMd5 = "";
        private Set<String> resourcePageWhiteSet;
        private PageConfig pageConfig;
        private ClientConfig clientConfig;
        private String webResourceWhiteListMd5 = "";

        public Config() {
            this(null);
        }

        /**
         * initWebRes must run first, because readPageConfig may copy the page config of the chosen
         * webResVersion into the files directory.
         */
        public Config(ClientConfig newClientConfig) {
            initWebRes();

            pageConfig = readPageConfig();

            ClientConfig config = readClientConfig();
            if (newClientConfig == null) {
                clientConfig = config;
            } else {
                Log.i(TAG, "merge ClientConfig " + newClientConfig.versionCode + " with " + config.versionCode);
                newClientConfig.partlyApplyUpdateFromNewConfig(config);
                clientConfig = newClientConfig;
            }
        }

        /**
         * Seeds the files directory with the page config bundled in the current downloaded web
         * resource. This runs only when no page config is stored yet, the version is positive and
         * differs from the prebuilt one, and the source file exists.
         */
        private void copyPageConfigFromWebResIfNeeded() {
            File configFile = new File(fileDir, PAGE_CONFIG_NAME);
            if (configFile.exists()) {
                return;
            }

            if (this.webResVersion <= 0 || this.webResVersion == WebResourceManager.getWebResPrebuildVersion()) {
                return;
            }

            File webResConfigFile =
                    new File(fileDir.getAbsolutePath() + "/" + WebResourceManager.WEB_RES_DIR_PREFIX
                            + this.webResVersion + "/" + WebResourceManager.PAGE_CONFIG_NAME);
            if (!webResConfigFile.exists()) {
                return;
            }

            FileUtils.copy(webResConfigFile.getAbsolutePath(), configFile.getAbsolutePath());
        }

        private void initWebRes() {
            // Debug storage takes priority: the version comes from preferences and falls back to
            // the prebuilt version when not positive, while both md5 values stay empty.
            if (checkIfLoadPageFromStorage()) {
                Log.d(TAG, "checkIfLoadPageFromStorage = true");
                webResDirPath = WEB_RES_LOCAL_PREFIX + getDebugWebResFileDir();
                webResVersion = PrefUtils.getInt("pref_web_res_version");
                resourcePageWhiteSet = PrefUtils.getStringSet("resource_page_white_list", CollectionUtils.newCopyOnWriteArraySet());
                if (webResVersion <= 0) {
                    webResVersion = getWebResPrebuildVersion();
                }
                return;
            }

            // A stored version is used only if its folder still exists; otherwise, or when no
            // positive version is stored, the prebuilt zip is unpacked.
            int version = PrefUtils.getInt("pref_web_res_version");
            boolean loadedFromAssets = true;
            if (version > 0) {
                File webResDir = getWebResourceDir(version);
                if (FileUtils.checkFileExists(webResDir)) {
                    loadedFromAssets = false;
                    webResDirPath = WEB_RES_LOCAL_PREFIX + webResDir.getAbsolutePath();
                    webResVersion = version;
                    webResMd5 = PrefUtils.getString("pref_web_res_md5", webResMd5);
                    webResourceWhiteListMd5 = PrefUtils.getString("web_resource_whitelist_md5",
                            webResourceWhiteListMd5);
                    resourcePageWhiteSet = PrefUtils.getStringSet("resource_page_white_list", CollectionUtils.newCopyOnWriteArraySet());
                }
            }
            if (loadedFromAssets) {
                initWebResFromAssets();
            }
        }

        /**
         * Unzip web resource from assets to file folder.
         */
        private void initWebResFromAssets() {
            // On success, shown by a non-empty md5, the snapshot points at the unpacked folder
            // with an empty whitelist. On failure the fields keep their defaults: version 0 and an
            // empty path.
            int version = getWebResPrebuildVersion();
            String targetFolder = getWebResDirPath(version);
            // unzip and read config
            String md5 = WebResourceUtils.initWebResFromAssets(version, targetFolder);
            if (!TextUtils.isEmpty(md5)) {
                // unzip success
                webResVersion = version;
                webResDirPath = WEB_RES_LOCAL_PREFIX + targetFolder;
                webResMd5 = md5;
                resourcePageWhiteSet = CollectionUtils.newCopyOnWriteArraySet();
            }
        }

        /**
         * Returns null for empty content, so readPageConfig falls back to the asset or the default
         * config.
         */
        private PageConfig parsePageConfig(InputStream in) throws JSONException {
            PageConfig pageConfig = null;
            String pageConfigJsonStr = IOUtils.readStringFromStream(in);
            if (!TextUtils.isEmpty(pageConfigJsonStr)) {
                pageConfig = new PageConfig(pageConfigJsonStr);
            }
            return pageConfig;
        }

        private ClientConfig readClientConfig() {
            if (MarketUtils.DEBUG) {
                Log.i(TAG, "[readClientConfig] read");
            }

            ClientConfig clientConfig = null;
            try {

                // Prefers a client_config file in the files directory over the bundled asset. A
                // missing file, empty content or any error leads to a new default ClientConfig
                // below, so the result is never null.
                String clientConfigName = fileDir.getAbsolutePath() + "/" + CLIENT_CONFIG_NAME;

                File clientConfigFile = new File(clientConfigName);
                InputStream clientConfigStream;
                if (clientConfigFile.exists()) {
                    clientConfigStream = new FileInputStream(clientConfigName);
                } else {
                    clientConfigStream = mContext.getAssets().open(CLIENT_CONFIG_NAME);
                }

                String clientConfigJsonStr = IOUtils.readStringFromStream(clientConfigStream);
                if (!TextUtils.isEmpty(clientConfigJsonStr)) {
                    OverlayedJSONObject clientConfigJson = new OverlayedJSONObject(clientConfigJsonStr);
                    clientConfig = new ClientConfig(clientConfigJson);
                }
            } catch (FileNotFoundException ex) {
                Log.w(TAG, "client config not found");
            } catch (Exception ex) {
                Log.e(TAG, "Exception when read client config: " + ex);
            }
            if (clientConfig == null) {
                clientConfig = new ClientConfig();
            }
            return clientConfig;
        }

        /**
         * Falls back in order: stored file, bundled asset, built-in default; each failure is
         * recorded and the next source tried. The ad-tab filter runs before the default is
         * applied, and its exceptions are recorded as well.
         */
        private PageConfig readPageConfig() {
            PageConfig pageConfig = null;

            try {
                // copy the page config of the current web resource if none is stored yet
                copyPageConfigFromWebResIfNeeded();

                // read server config
                File pageConfigFile = new File(fileDir, PAGE_CONFIG_NAME);
                if (!checkAndDeletePageConfiguration(pageConfigFile)) {
                    pageConfig = parsePageConfig(new FileInputStream(pageConfigFile));
                }
            } catch (Exception e) {
                ExceptionUtils.recordException("exception_readingPageConfig", e);
            }

            // check preset config
            if (pageConfig == null) {
                try {
                    String pageConfigPresetAssetPath = findPageConfigAssetPath();
                    pageConfig = parsePageConfig(mContext.getAssets().open(pageConfigPresetAssetPath));
                } catch (Exception e) {
                    ExceptionUtils.recordException("exception_readingPresetPageConfig", e);
                }
            }
            try {
                WebResourceUtils.filterHomeAdTab(pageConfig);
            } catch (Exception e) {
                ExceptionUtils.recordException("exception_filterHomeAdTabOnPageConfig", e);
            }
            // use default config
            if (pageConfig == null) {
                pageConfig = PageConfig.getDefaultPageConfig(WebResourceManager.WEB_RES_LOCAL_PREFIX);
            }

            return pageConfig;
        }

        private String findPageConfigAssetPath() throws IOException {
            return PAGE_CONFIG_NAME;
        }
    }

}
