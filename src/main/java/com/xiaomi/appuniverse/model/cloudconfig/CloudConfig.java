/*
 * Keeps the remote configuration as one JSON object keyed by section name. It is read from a file
 * in the app's files directory when the singleton is built, and replaced whenever a server sync
 * succeeds. Each typed getter goes through getConfigOrSync. That method reads its section from the
 * cached JSON and, for the "Sync" variants, may first run a sync when the section is missing and
 * the last sync is old enough. It then parses the section into the requested class and records the
 * load error code. A successful sync in performConfigSync writes the file, swaps the in-memory
 * JSON, stores the sync time in preferences and notifies the registered listeners, in that order.
 */
package com.xiaomi.appuniverse.model.cloudconfig;

import android.text.TextUtils;

import com.xiaomi.appuniverse.common.compat.FutureTaskCompat;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.push.unread_comment_notification.CommentPushConfig;
import com.xiaomi.appuniverse.loader.CloudConfigLoader;
import com.xiaomi.appuniverse.model.DarkModeConfig;
import com.xiaomi.appuniverse.model.DataLoadResult;
import com.xiaomi.appuniverse.model.DebugModeConfig;
import com.xiaomi.appuniverse.model.FloatCardConfig;
import com.xiaomi.appuniverse.model.HostConfig;
import com.xiaomi.appuniverse.model.MiniCardTypeConfig;
import com.xiaomi.appuniverse.model.NotificationConfig;
import com.xiaomi.appuniverse.model.OngoingNotificationConfig;
import com.xiaomi.appuniverse.model.OtherConfig;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.JSONParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PrefUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class CloudConfig {
    private static final String TAG = "CloudConfig";

    private static final String CONFIG_FILE = "cloud_config";

    /**
     * Every section key carries this prefix, so all sections share one namespace inside
     * configJson.
     */
    public static final String CONFIG_PREFIX = "c_";
    public static final String KEY_COMMENT_MSG_CONFIG = CONFIG_PREFIX + "commentMessage";
    public static final String KEY_DARK_MODE = CONFIG_PREFIX + "darkMode";
    public static final String KEY_DEBUG_MODE = CONFIG_PREFIX + "debugMode";
    private static final String KEY_FLOAT_MINICARD_CONFIG = CONFIG_PREFIX + "floatMiniCard";
    public static final String KEY_HOME_USER_GUIDE = CONFIG_PREFIX + "homeUserGuide";
    private static final String KEY_ICON_HOST = CONFIG_PREFIX + "hostConfig";
    private static final String KEY_MINICARD_TYPE_CONFIG = CONFIG_PREFIX + "minicardType";
    private static final String KEY_NOTIFICATION_CONFIG = CONFIG_PREFIX + "notification";
    private static final String KEY_ONGOING_NOTIFICATION_CONFIG = CONFIG_PREFIX + "ongoing_notification";
    public static final String KEY_OTHER = CONFIG_PREFIX + "otherClientConfig";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    public static final long MIN_NORMAL_SYNC_INTERVAL = 24 * 60 * 60 * 1000;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, thirty minutes. getConfigOrSync uses this as the minimum gap
     * before it syncs because of a missing section.
     */
    public static final long MIN_SYNC_WHEN_NOT_EXIST_INTERVAL = 30 * 60 * 1000;

    /**
     * Preference key holding the wall-clock time in milliseconds of the last successful sync. Only
     * performConfigSync writes it.
     */
    public static final String PREF_KEY_LAST_SYNC_TIME = "last_sync_cloud_config_time";

    /**
     * Non-null only while performConfigSync is running. It is volatile so that
     * syncConfigFromServer on another thread can see the pending request and take its result.
     */
    private volatile FutureTaskCompat<CloudConfigData> mRequestingFuture;
    /**
     * Being a set, registering the same listener twice keeps one entry, so it is notified once per
     * update.
     */
    private final Set<CloudConfigUpdateListener> listeners = CollectionUtils.newCopyOnWriteArraySet();
    private final File configFile = new File(AppGlobals.getContext().getFilesDir(), CONFIG_FILE);
    /**
     * The whole object is replaced on sync rather than edited in place, and volatile makes the new
     * reference visible to readers on other threads.
     */
    private volatile JSONObject configJson;

    /**
     * Built eagerly when the class loads, so the first use of the class reads the config file from
     * disk.
     */
    private static CloudConfig sConfig = new CloudConfig();

    /**
     * A missing or unreadable file falls back to an empty JSON object, so configJson is non-null
     * from the start.
     */
    private CloudConfig() {
        JSONObject json = FileUtils.readAsJSON(configFile);
        configJson = json == null ? new JSONObject() : json;
    }

    /**
     * For each top-level entry that is a JSON object with a non-empty "md5" string, prints the key
     * and that hash. Other entries are skipped silently.
     */
    public static void dump(PrintWriter pw) {
        pw.println();
        pw.println("CloudConfig:");
        JSONObject configJson = get().configJson;
        if (configJson == null) {
            return;
        }
        for (Iterator<?> iter = configJson.keys(); iter.hasNext(); ) {
            String key = (String) iter.next();
            JSONObject config = configJson.optJSONObject(key);
            if (config != null) {
                String md5 = config.optString("md5");
                if (!TextUtils.isEmpty(md5)) {
                    pw.println(String.format("%s: MD5 [%s]", key, md5));
                }
            }
        }
    }

    public static CloudConfig get() {
        return sConfig;
    }

    /**
     * Example: the key is absent, syncIfNotExist is true and the last sync was 10 minutes ago.
     * Since 600,000 is not above 1,800,000, no sync runs, an empty JSON is parsed and the error
     * code stays 0. At 40 minutes a sync does run. A null result gives error code -1, and a failed
     * result gives the loader's code. A code of 0 can therefore also mean that no sync was tried.
     */
    private <T extends DataLoadResult> T getConfigOrSync(String key, boolean syncIfNotExist, Class<T> cls) {
        JSONObject cloudJson = configJson.optJSONObject(key);
        int errorCode = 0;
        if (cloudJson == null && syncIfNotExist && shouldSyncConfigByTime(MIN_SYNC_WHEN_NOT_EXIST_INTERVAL)) {
            CloudConfigData result = syncConfigFromServer();
            errorCode = result != null ? result.getLoadErrorCode() : -1;
            if (result != null && result.loadSuccessful()) {
                cloudJson = result.getData().optJSONObject(key);
            }
        }

        // An absent section is parsed from an empty JSON object instead of being returned as null,
        // so callers get an instance of cls whenever the parser produces one.
        T config = JSONParser.get().fromJSON(cloudJson == null ? CollectionUtils.emptyJSON() : cloudJson, cls);
        if (config != null) {
            config.setLoadErrorCode(errorCode);
        }
        return config;
    }

    private void notifyCloudConfigUpdate() {
        for (CloudConfigUpdateListener listener : listeners) {
            listener.onCloudConfigUpdate();
        }
    }

    /**
     * synchronized, so callers that reach here while a sync is running wait and then run their own
     * sync. The future is published before loading so that syncConfigFromServer callers arriving
     * meanwhile can take this result. On failure nothing is written and the sync time is left
     * unchanged, so a later call can try again.
     */
    private synchronized CloudConfigData performConfigSync() {
        Log.i(TAG, "performConfigSync start");
        mRequestingFuture = new FutureTaskCompat<>();
        CloudConfigLoader loader = new CloudConfigLoader(configJson);
        CloudConfigData result = loader.loadSync();
        if (result.loadSuccessful()) {
            Log.i(TAG, "performConfigSync success");
            JSONObject json = result.getData();
            // The file is written before configJson is swapped and before listeners run, so a
            // listener that reads the config sees data that is already persisted.
            FileUtils.writeToFile(configFile, json.toString());
            configJson = json;
            PrefUtils.setLong(PREF_KEY_LAST_SYNC_TIME, System.currentTimeMillis());
            notifyCloudConfigUpdate();
        }
        // The result is handed to anyone holding the future before the field is cleared. Clearing
        // it lets the next request start a fresh sync.
        mRequestingFuture.set(result);
        mRequestingFuture = null;
        return result;
    }

    /**
     * True only when strictly more than minTime milliseconds have passed since the stored sync
     * time. For example, with minTime 1,800,000, a gap of exactly 1,800,000 returns false.
     */
    public static boolean shouldSyncConfigByTime(long minTime) {
        long lastSyncTime = PrefUtils.getLong(PREF_KEY_LAST_SYNC_TIME);
        long now = System.currentTimeMillis();
        return now - lastSyncTime > minTime;
    }

    public CommentPushConfig getCommentPushConfig() {
        return getConfigOrSync(KEY_COMMENT_MSG_CONFIG, false, CommentPushConfig.class);
    }

    public DarkModeConfig getDarkModeConfig() {
        return getConfigOrSync(KEY_DARK_MODE, false, DarkModeConfig.class);
    }

    /**
     * Unlike getDarkModeConfig, this may run a server sync on the calling thread when the section
     * is missing.
     */
    public DarkModeConfig getDarkModeConfigSync() {
        return getConfigOrSync(KEY_DARK_MODE, true, DarkModeConfig.class);
    }

    public DebugModeConfig getDebugModeConfig() {
        return getConfigOrSync(KEY_DEBUG_MODE, false, DebugModeConfig.class);
    }

    public FloatCardConfig getFloatCardConfig() {
        return getConfigOrSync(KEY_FLOAT_MINICARD_CONFIG, false, FloatCardConfig.class);
    }

    public HostConfig getImageHostConfig() {
        return getConfigOrSync(KEY_ICON_HOST, false, HostConfig.class);
    }

    public MiniCardTypeConfig getMiniCardTypeConfig() {
        return getConfigOrSync(KEY_MINICARD_TYPE_CONFIG, false, MiniCardTypeConfig.class);
    }

    public NotificationConfig getNotificationConfig() {
        return getConfigOrSync(KEY_NOTIFICATION_CONFIG, false, NotificationConfig.class);
    }

    public OngoingNotificationConfig getOngoingNotificationConfig() {
        return getConfigOrSync(KEY_ONGOING_NOTIFICATION_CONFIG, false, OngoingNotificationConfig.class);
    }

    /**
     * May run a server sync on the calling thread when the section is missing.
     */
    public OngoingNotificationConfig getOngoingNotificationConfigSync() {
        return getConfigOrSync(KEY_ONGOING_NOTIFICATION_CONFIG, true, OngoingNotificationConfig.class);
    }

    public OtherConfig getOtherConfig() {
        return getConfigOrSync(KEY_OTHER, false, OtherConfig.class);
    }

    /**
     * May run a server sync on the calling thread when the section is missing.
     */
    public OtherConfig getOtherConfigSync() {
        return getConfigOrSync(KEY_OTHER, true, OtherConfig.class);
    }

    /**
     * A null listener is ignored.
     */
    public void registerUpdateListener(CloudConfigUpdateListener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * Reuses a sync already in progress when one is visible. Otherwise it starts one through the
     * synchronized performConfigSync.
     */
    public CloudConfigData syncConfigFromServer() {
        FutureTaskCompat<CloudConfigData> future = mRequestingFuture;
        return future != null ? future.get() : performConfigSync();
    }

    /**
     * A null listener is ignored.
     */
    public void unregisterUpdateListener(CloudConfigUpdateListener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    /**
     * Called on the thread that performed the sync, after the new config has been saved and
     * installed.
     */
    public interface CloudConfigUpdateListener {
        void onCloudConfigUpdate();
    }

    public static class CloudConfigData extends DataLoadResult<JSONObject> {
    }
}
