/*
 * Manages a launcher shortcut that opens the game center and keeps its state in preferences.
 * onProcessStart registers the controller as its own shortcut callback and as a region listener.
 * The supervisor's change reports write the intent URL, shortcut id, title and icon id to
 * preferences, and a removal report clears them. updateShortcut and removeShortcut read those
 * values back and fall back to built-in defaults for any that are empty. isSupported gates
 * everything: a region change that makes it false removes the shortcut.
 */
package com.xiaomi.appuniverse.common.game_controller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.game_controller.shortcut.ShortcutController;
import com.xiaomi.appuniverse.common.game_controller.shortcut.ShortcutSupervisor;
import com.xiaomi.appuniverse.common.game_controller.shortcut.ShortcutSupervisorFactory;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.model.VersionConstraint;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.Coder;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;

/**
 * ShortcutCallback's isIntentSupported and isUriMatch are met by the public methods inherited from
 * ShortcutController, so only the two callback events are overridden here.
 */
public class BaseGameCenterController extends ShortcutController implements ShortcutController.ShortcutCallback {
    private static final String PREF_GC_ICON_BITMAP_STRING = "game_center_iconBitmapString";
    private static final String PREF_GC_ICON_ID = "game_center_iconId";
    private static final String PREF_GC_INTENT_URL = "game_center_intentUrl";
    private static final String PREF_GC_SHORTCUT_ID = "game_center_shortcutId";
    private static final String PREF_GC_TITLE = "game_center_title";
    /**
     * Volatile, so the double-checked locking in get() never hands out a partly constructed
     * instance.
     */
    private static volatile BaseGameCenterController sInstance;

    public static BaseGameCenterController get() {
        if (sInstance == null) {
            synchronized (BaseGameCenterController.class) {
                if (sInstance == null) {
                    sInstance = new BaseGameCenterController();
                }
            }
        }
        return sInstance;
    }

    @Override
    public Intent getShortcutIntent() {
        return new Intent("android.intent.action.VIEW", Uri.parse("mimarket://gamecenter"));
    }

    @Override
    public boolean isShortcutExist() {
        // A stored non-empty title wins. Otherwise the localized app name is used, so the lookup
        // agrees with what updateShortcut would have created.
        String title = getStringDefault(PREF_GC_TITLE, AppGlobals.getSysLocaleContext().getString(R.string.app_name_games));
        String shortcutId = getStringDefault(PREF_GC_SHORTCUT_ID, "desktop_hot_games");
        return ShortcutSupervisorFactory.create("default").isShortcutExist(shortcutId, title);
    }

    @Override
    public boolean isSupported() {
        // All three checks must pass: the version constraint built from the two version strings, a
        // region listed in the page config, and at least one game tab.
        if (!VersionConstraint.of("V9.7.0.0", "8.4.14").isMatched()) {
            return false;
        }
        PageConfig pageConfig = PageConfig.get();
        if (!TextUtils.equalsAny(Client.getRegion(), pageConfig.gameCenterDisplayRegions)) {
            return false;
        }
        // Having no game tabs disables the shortcut even when the version and region match.
        return !CollectionUtils.isEmpty(pageConfig.gameTabs);
    }

    @Override
    public void onProcessStart() {
        // Each call adds another region listener and another supervisor callback, so this is meant
        // to run once per process.
        registerCallback(this);
    }

    @Override
    public void onShortcutChanged() {
        // Reached on a region change. This path only ever removes the shortcut and never re-adds
        // it.
        if (!isSupported()) {
            removeShortcut();
        }
    }

    @Override
    public void onShortcutRemoved(Intent intent) {
        // After clearing, the getStringDefault and getIntDefault reads fall back to the hard-coded
        // defaults.
        PrefUtils.remove(PREF_GC_INTENT_URL);
        PrefUtils.remove(PREF_GC_SHORTCUT_ID);
        PrefUtils.remove(PREF_GC_TITLE);
        PrefUtils.remove("game_center_iconId");
    }

    @Override
    public void removeShortcut() {
        String intentUrl = PrefUtils.getString(PREF_GC_INTENT_URL, null);
        // The stored URL is used when present, so removal targets the intent the supervisor last
        // reported, not necessarily the default one.
        Intent shortcutIntent = TextUtils.isEmpty(intentUrl) ? getShortcutIntent() : MarketUtils.parseUrlIntoIntent(intentUrl);
        String title = getStringDefault(PREF_GC_TITLE, AppGlobals.getSysLocaleContext().getString(R.string.app_name_games));
        String shortcutId = getStringDefault(PREF_GC_SHORTCUT_ID, "desktop_hot_games");
        ShortcutSupervisorFactory.create("default").removeShortcut(shortcutIntent, title, shortcutId);
    }

    @Override
    public void updateShortcut() {
        Bitmap bitmap = null;
        String intentUrl = PrefUtils.getString(PREF_GC_INTENT_URL, null, new PrefUtils.PrefFile[0]);
        Intent shortcutIntent = TextUtils.isEmpty(intentUrl) ? getShortcutIntent() : MarketUtils.parseUrlIntoIntent(intentUrl);
        String title = getStringDefault(PREF_GC_TITLE, AppGlobals.getSysLocaleContext().getString(R.string.app_name_games));
        String shortcutId = getStringDefault(PREF_GC_SHORTCUT_ID, "desktop_hot_games");
        ShortcutSupervisor supervisor = ShortcutSupervisorFactory.create("default");
        // Optional custom icon stored as a Base64-encoded image
        String iconBase64 = getStringDefault(PREF_GC_ICON_BITMAP_STRING, null);
        // If decoding fails, the exception goes to throwExceptionIfDebug. If that returns, bitmap
        // stays null and the update still runs with the resource icon id.
        if (iconBase64 != null) {
            try {
                byte[] iconBytes = Coder.decodeBase64Bytes(iconBase64);
                bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
            } catch (Exception e) {
                ExceptionUtils.throwExceptionIfDebug(e);
            }
        }
        // A stored icon id that is missing (read as -1), zero or negative falls back to
        // R.drawable.game_icon.
        supervisor.updateShortcut(shortcutIntent, shortcutId, title, getIntDefault(PREF_GC_ICON_ID, R.drawable.game_icon), bitmap, false, true);
    }

    @Override
    public void onShortcutChanged(ShortcutController.ShortcutInfo shortcutInfo, Intent intent) {
        // These values are persisted so that later update and remove calls address the same
        // shortcut the supervisor reported.
        PrefUtils.setString(PREF_GC_INTENT_URL, shortcutInfo.getIntentUrl());
        PrefUtils.setString(PREF_GC_SHORTCUT_ID, shortcutInfo.getShortcutId());
        PrefUtils.setString(PREF_GC_TITLE, shortcutInfo.getTitle());
        PrefUtils.setInt("game_center_iconId", shortcutInfo.getIconId());
    }
}
