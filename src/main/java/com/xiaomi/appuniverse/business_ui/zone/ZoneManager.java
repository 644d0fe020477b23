package com.xiaomi.appuniverse.business_ui.zone;

import android.content.Intent;
import android.util.Pair;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.model.Cached;
import com.xiaomi.appuniverse.model.CachedConnection;
import com.xiaomi.appuniverse.model.CachedConnectionKt;
import com.xiaomi.appuniverse.model.CachedKey;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.model.ResultCallback;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;

import org.json.JSONException;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Zone pages: the zone key an intent asks for, and each zone's page config. A config is first
 * taken from memory, then from the response cache, and is refreshed from the server on request.
 */
public class ZoneManager {
    private static final String TAG = "ZoneManager";
    public static final String EXTRA_ZONE_KEY = "zoneKey";

    private static volatile ZoneManager sManager;

    /**
     * zoneKey to (time the config was parsed, config).
     */
    private final Map<String, Pair<Long, ZoneConfig>> zoneConfigs = new ConcurrentHashMap<>();

    public static ZoneManager getManager() {
        if (sManager == null) {
            synchronized (ZoneManager.class) {
                if (sManager == null) {
                    sManager = new ZoneManager();
                }
            }
        }
        return sManager;
    }

    /**
     * The "zoneKey" query parameter of the intent's data wins over the extra of that name; empty
     * when neither is set.
     */
    public String parseZoneKey(Intent intent) {
        if (intent == null) {
            return "";
        }
        return ExtraParser.getStringFromIntent(intent, EXTRA_ZONE_KEY);
    }

    /**
     * Null when the zone key is empty or no valid config is known for it.
     */
    public Pair<Long, ZoneConfig> getZoneConfig(String zoneKey) {
        if (TextUtils.isEmpty(zoneKey)) {
            return null;
        }
        Pair<Long, ZoneConfig> result = zoneConfigs.get(zoneKey);
        if (result == null) {
            Cached cached = CachedConnection.INSTANCE.getCached(CachedKey.NORMAL, getConnection(zoneKey),
                    getIgnoredParams());
            if (cached != null) {
                result = parseAndSave(zoneKey, cached.getResponse());
            }
        }
        return result;
    }

    /**
     * Requests the zone's config; a valid answer replaces the known one and the listener, if it is
     * still alive, hears of it on the main thread.
     */
    public void checkAndUpdateZoneConfig(final String zoneKey,
                                         final WeakReference<PageConfig.PageConfigListener> listenerRef) {
        if (TextUtils.isEmpty(zoneKey)) {
            return;
        }
        if (!ClientConfig.get().optionalRequest.zoneConfigUpdate) {
            Log.w(TAG, "ClientConfig: allowZoneConfigUpdate = false");
            return;
        }
        final Connection conn = getConnection(zoneKey);
        conn.requestAsync(new ResultCallback<Connection.Response>() {
            @Override
            public void onResult(Connection.Response response) {
                if (response.errorCode != Connection.NetworkError.OK) {
                    Log.w(TAG, "update zone config of " + zoneKey + " failed: " + response.errorCode);
                    return;
                }
                if (parseAndSave(zoneKey, response.getResponseAsString()) == null) {
                    return;
                }
                CachedConnection.INSTANCE.saveCached(CachedKey.NORMAL, conn, getIgnoredParams());
                MarketApp.runOnMainThreadImmediately(new Runnable() {
                    @Override
                    public void run() {
                        PageConfig.PageConfigListener listener = listenerRef != null ? listenerRef.get() : null;
                        if (listener != null) {
                            listener.onPageConfigChanged();
                        }
                    }
                });
            }
        });
    }

    /**
     * No zone ships a default title: 0 means none.
     */
    public int getDefaultZoneTitleId(String zoneKey) {
        return 0;
    }

    /**
     * No zone ships a default icon: -1 means none, as PageConfig.getPageIcon takes it.
     */
    public int getDefaultZoneIconId(String zoneKey) {
        return -1;
    }

    private Pair<Long, ZoneConfig> parseAndSave(String zoneKey, String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            ZoneConfig zoneConfig = new ZoneConfig(json);
            if (!TextUtils.equals(zoneKey, zoneConfig.zoneKey)) {
                Log.w(TAG, "zone config for " + zoneConfig.zoneKey + " when asking for " + zoneKey);
                return null;
            }
            Pair<Long, ZoneConfig> result = new Pair<>(System.currentTimeMillis(), zoneConfig);
            zoneConfigs.put(zoneKey, result);
            return result;
        } catch (JSONException e) {
            Log.e(TAG, "parse zone config of " + zoneKey + " failed: " + e);
            return null;
        }
    }

    private Connection getConnection(String zoneKey) {
        Connection conn = ConnectionBuilder.newConnection(Constants.ZONE_CONFIG_URL);
        conn.getParameter().add(EXTRA_ZONE_KEY, zoneKey);
        return conn;
    }

    /**
     * The version parameters are left out of the cache key, as for the second floor.
     */
    private Set<String> getIgnoredParams() {
        Set<String> ignoredParams = CachedConnectionKt.getDefaultIgnoredParams();
        ignoredParams.add("webResVersion");
        ignoredParams.add("clientConfigVersion");
        ignoredParams.add("pageConfigVersion");
        return ignoredParams;
    }
}
