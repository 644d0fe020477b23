/*
 * Abstract base for a controller that owns one launcher shortcut. Subclasses supply the target
 * intent, the support check and the add, update and remove actions. It also supplies public
 * isIntentSupported and isUriMatch methods that meet the ShortcutCallback contract for subclasses
 * that implement it. registerCallback routes region changes to the no-arg onShortcutChanged and
 * adds the callback to the default supervisor. The preference helpers treat empty strings and
 * non-positive ints as unset.
 */
package com.xiaomi.appuniverse.common.game_controller.shortcut;

import android.content.Intent;
import android.net.Uri;

import com.xiaomi.appuniverse.receiver.BaseSystemInfoMonitor;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;

public abstract class ShortcutController {

    public interface ShortcutCallback {
        boolean isIntentSupported();

        boolean isUriMatch(Intent intent);

        /**
         * Not the same as the no-arg abstract onShortcutChanged, which registerCallback fires on
         * region changes.
         */
        void onShortcutChanged(ShortcutInfo shortcutInfo, Intent intent);

        void onShortcutRemoved(Intent intent);
    }

    public abstract Intent getShortcutIntent();

    public abstract boolean isShortcutExist();

    public abstract boolean isSupported();

    public abstract void onProcessStart();

    public abstract void onShortcutChanged();

    public abstract void removeShortcut();

    public abstract void updateShortcut();

    /**
     * Holds a shortcut's stored state and is passed to callbacks. Its fields are set only in the
     * constructor.
     */
    public static class ShortcutInfo {
        private int iconId;
        private String intentUrl;
        private String shortcutId;
        private String title;

        public ShortcutInfo(String intentUrl, String shortcutId, String title, int iconId) {
            this.intentUrl = intentUrl;
            this.shortcutId = shortcutId;
            this.title = title;
            this.iconId = iconId;
        }

        public int getIconId() {
            return this.iconId;
        }

        public String getIntentUrl() {
            return this.intentUrl;
        }

        public String getShortcutId() {
            return this.shortcutId;
        }

        public String getTitle() {
            return this.title;
        }
    }

    public boolean isIntentSupported() {
        return isSupported();
    }

    public boolean isUriMatch(Intent intent) {
        return isUriMatch(getShortcutIntent(), intent);
    }

    public void registerCallback(ShortcutCallback shortcutCallback) {
        BaseSystemInfoMonitor.registerCallback(new BaseSystemInfoMonitor.AbsSystemInfoChangedCallback() {
            @Override
            public void onRegionChanged(String region) {
                ShortcutController.this.onShortcutChanged();
            }
        });
        // The "default" name matters only for being non-empty, since the factory returns one
        // shared supervisor.
        ShortcutSupervisorFactory.create(ShortcutSupervisorFactory.IMPL_DEFAULT).addShortcutCallbacks(shortcutCallback);
    }

    private boolean isUriMatch(Intent intent, Intent other) {
        Uri otherUri;
        Uri intentUri;
        if (other != null && intent != null && (otherUri = other.getData()) != null && (intentUri = intent.getData()) != null) {
            return otherUri.getScheme().equals(intentUri.getScheme()) && otherUri.getHost().equals(intentUri.getHost());
        }
        return false;
    }

    public String getStringDefault(String key, String defaultValue) {
        String stored = PrefUtils.getString(key, null);
        // An empty stored string counts as missing, so "" returns defaultValue.
        return TextUtils.isEmpty(stored) ? defaultValue : stored;
    }

    public int getIntDefault(String key, int defaultValue) {
        int value = PrefUtils.getInt(key, -1, new PrefUtils.PrefFile[0]);
        // -1 is the read sentinel. A stored 0 or any negative value also yields defaultValue, e.g.
        // 0 becomes the default icon id.
        return value <= 0 ? defaultValue : value;
    }
}
