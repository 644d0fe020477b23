/*
 * Contract for creating, querying, updating and removing launcher shortcuts, either by a
 * well-known id or by explicit intent, title and icon, and for notifying registered
 * ShortcutCallback instances of shortcut changes.
 */
package com.xiaomi.appuniverse.common.game_controller.shortcut;

import android.content.Intent;
import android.graphics.Bitmap;

public interface ShortcutSupervisor {

    public interface Id {
        public static final String DESKTOP_HOT_APPS = "desktop_hot_apps";
        /**
         * BaseGameCenterController repeats this value as a literal default shortcut id.
         */
        public static final String DESKTOP_HOT_GAMES = "desktop_hot_games";
    }

    boolean addShortcut(String id);

    void addShortcutCallbacks(ShortcutController.ShortcutCallback shortcutCallback);

    boolean isCompatibleDesktopIconNts();

    boolean isShortcutExist(String id);

    boolean isShortcutExist(String shortcutId, String title);

    boolean isShortcutSupported();

    boolean removeShortcut(Intent intent, String title, String shortcutId);

    boolean removeShortcut(String id);

    boolean updateShortcut(Intent intent, String shortcutId, String title, int iconId, Bitmap bitmap, boolean firstFlag, boolean secondFlag);

    boolean updateShortcut(String id);
}
