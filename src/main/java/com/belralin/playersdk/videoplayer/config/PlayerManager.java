/*
 * Process-wide singleton that holds the application context, a lazily built TypeConfig, the
 * current MediaMetadata and one cached Player. init must run before getContext is used, because
 * StorageUtils reads the context from here to find cache directories and would fail on a null
 * context. The name and group maps are handed out as the live instances, so callers change the
 * shared state directly.
 */
package com.belralin.playersdk.videoplayer.config;

import android.content.Context;

import com.google.android.exoplayer2.Player;
import com.belralin.playersdk.videoplayer.core.MediaMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlayerManager {

    /**
     * Static, so it is shared by every caller; init stores the application context and not the
     * passed one, so a short-lived context such as an Activity is not held here.
     */
    public static Context appContext;

    private TypeConfig config;

    private MediaMetadata core;

    private boolean initialized = false;

    private HashMap<Integer, String> names = new HashMap<>();

    private HashMap<Integer, ArrayList<Integer>> groups = new HashMap<>();

    /**
     * Static and shared by all users. addListener appends without checking for duplicates or null;
     * removeListener takes a listener out again.
     */
    private static List<Player.Listener> listeners = new ArrayList<>();

    /**
     * Created eagerly at class load, so getInstance always returns this same object without
     * locking.
     */
    private static final PlayerManager instance = new PlayerManager();

    /**
     * The one player kept for reuse by cachePlayer.
     */
    private Player cachedPlayer;

    private PlayerManager() {

    }

    public static PlayerManager getInstance() {
        return instance;
    }

    public void init(final Context context) {
        appContext = context.getApplicationContext();
    }

    public Context getContext() {
        return appContext;
    }

    public HashMap<Integer, ArrayList<Integer>> getGroups() {
        return groups;
    }

    public HashMap<Integer, String> getNames() {
        return names;
    }

    public MediaMetadata getCore() {
        return core;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Builds the default config, with type "video", on the first call and returns that same object
     * afterwards.
     */
    public TypeConfig getConfig() {
        if (config == null) {
            config = TypeConfig.createDefault();
        }
        return config;
    }

    public void setCore(MediaMetadata core) {
        this.core = core;
    }

    /**
     * Keeps the player for reuse; a different player kept before is released.
     */
    public void cachePlayer(Player player) {
        // Release is skipped when the same player is cached again, so re-caching the current
        // player keeps it alive; passing null releases the old player and empties the cache.
        if (cachedPlayer != null && cachedPlayer != player) {
            cachedPlayer.release();
        }
        cachedPlayer = player;
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.Listener listener) {
        listeners.remove(listener);
    }

}
