/*
 * Routes every change through updateShortcut: the JSON entry points decode the page's fields into
 * its arguments, it builds a ShortcutInfoCompat and either updates a pinned one or asks the
 * launcher to pin it, then tells the callbacks. findPinned is the one existence check every method
 * shares. The callbacks list is the only state, and it lives as long as this object.
 */
package com.xiaomi.appuniverse.common.game_controller.shortcut;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.util.Coder;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Launcher shortcuts as pinned shortcuts (ShortcutManagerCompat, which sends the classic
 * install-shortcut broadcast on launchers before Android O). The page describes a shortcut as JSON
 * with intentUrl, shortcutId, title, iconId and iconBitmap (Base64). Callbacks whose intent matches
 * hear each change and removal.
 */
class ShortcutSupervisorImplClassicShortcut implements ShortcutSupervisor {
    private static final String TAG = "ShortcutSupervisor";

    /**
     * Iteration works on a snapshot, so a callback may be added while another thread is notifying
     * without a ConcurrentModificationException.
     */
    private final List<ShortcutController.ShortcutCallback> callbacks = new CopyOnWriteArrayList<>();

    @Override
    public boolean addShortcut(String json) {
        // Only this entry may pin a new shortcut; updateShortcut(json) just refreshes one already
        // pinned.
        return updateFromJson(json, true);
    }

    @Override
    public void addShortcutCallbacks(ShortcutController.ShortcutCallback shortcutCallback) {
        callbacks.add(shortcutCallback);
    }

    /**
     * The platform launcher draws whatever icon the shortcut carries.
     */
    @Override
    public boolean isCompatibleDesktopIconNts() {
        return true;
    }

    @Override
    public boolean isShortcutExist(String id) {
        return findPinned(id) != null;
    }

    @Override
    public boolean isShortcutExist(String shortcutId, String title) {
        ShortcutInfoCompat info = findPinned(shortcutId);
        // The label is a CharSequence; TextUtils.equals compares it by content, so a label "Chess"
        // matches the title "Chess".
        return info != null && TextUtils.equals(info.getShortLabel(), title);
    }

    @Override
    public boolean isShortcutSupported() {
        return ShortcutManagerCompat.isRequestPinShortcutSupported(AppGlobals.getContext());
    }

    @Override
    public boolean removeShortcut(Intent intent, String title, String shortcutId) {
        if (findPinned(shortcutId) == null) {
            return false;
        }
        // An app cannot unpin a shortcut, so it is disabled instead; the title becomes the message
        // the launcher shows when the disabled shortcut is tapped.
        ShortcutManagerCompat.disableShortcuts(AppGlobals.getContext(), Collections.singletonList(shortcutId), title);
        for (ShortcutController.ShortcutCallback callback : callbacks) {
            // Unlike change notices, removal notices do not also require isIntentSupported.
            if (callback.isUriMatch(intent)) {
                callback.onShortcutRemoved(intent);
            }
        }
        return true;
    }

    @Override
    public boolean removeShortcut(String id) {
        ShortcutInfoCompat info = findPinned(id);
        // Uses the stored intent and label, so callbacks are matched against what the launcher
        // actually holds.
        return info != null && removeShortcut(info.getIntent(), String.valueOf(info.getShortLabel()), id);
    }

    /**
     * addIfMissing pins the shortcut when the launcher has none with this id; otherwise only an
     * existing one is refreshed. notifyCallbacks passes the result to the matching callbacks.
     */
    @Override
    public boolean updateShortcut(Intent intent, String shortcutId, String title, int iconId, Bitmap bitmap,
                                  boolean addIfMissing, boolean notifyCallbacks) {
        if (intent == null || TextUtils.isEmpty(shortcutId) || TextUtils.isEmpty(title)) {
            return false;
        }
        Context context = AppGlobals.getContext();
        // A shortcut intent without an action makes the builder throw, so a bare intent gets
        // ACTION_VIEW.
        if (intent.getAction() == null) {
            intent.setAction(Intent.ACTION_VIEW);
        }
        // A bitmap wins over iconId; the resource icon is used only when no bitmap was given or
        // decoded.
        ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(context, shortcutId)
                .setIntent(intent)
                .setShortLabel(title)
                .setIcon(bitmap != null ? IconCompat.createWithBitmap(bitmap) : IconCompat.createWithResource(context, iconId))
                .build();
        boolean done;
        // A disabled shortcut counts as missing here, so it goes to the pin request branch instead
        // of being updated.
        if (findPinned(shortcutId) != null) {
            done = ShortcutManagerCompat.updateShortcuts(context, Collections.singletonList(info));
        } else {
            // True only means the request reached the launcher, not that the user accepted; with a
            // null callback no confirmation comes back.
            done = addIfMissing && ShortcutManagerCompat.requestPinShortcut(context, info, null);
        }
        if (done && notifyCallbacks) {
            // Callbacks get the intent in its "intent:" string form.
            ShortcutController.ShortcutInfo shortcutInfo = new ShortcutController.ShortcutInfo(
                    intent.toUri(Intent.URI_INTENT_SCHEME), shortcutId, title, iconId);
            for (ShortcutController.ShortcutCallback callback : callbacks) {
                if (callback.isIntentSupported() && callback.isUriMatch(intent)) {
                    callback.onShortcutChanged(shortcutInfo, intent);
                }
            }
        }
        return done;
    }

    @Override
    public boolean updateShortcut(String json) {
        return updateFromJson(json, false);
    }

    private boolean updateFromJson(String json, boolean addIfMissing) {
        try {
            JSONObject object = new JSONObject(json);
            Bitmap bitmap = null;
            String iconBitmap = object.optString("iconBitmap");
            // optString yields an empty string for a missing key, so no key means no bitmap.
            if (!TextUtils.isEmpty(iconBitmap)) {
                byte[] bytes = Coder.decodeBase64Bytes(iconBitmap);
                // Bytes that are not an image decode to null, and the shortcut then falls back to
                // iconId.
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            // Without iconId the app's own launcher icon is used; JSON updates always notify the
            // callbacks.
            return updateShortcut(MarketUtils.parseUrlIntoIntent(object.optString("intentUrl")),
                    object.optString("shortcutId"), object.optString("title"),
                    object.optInt("iconId", AppGlobals.getContext().getApplicationInfo().icon), bitmap,
                    addIfMissing, true);
        } catch (Exception e) {
            // Any failure while parsing the JSON, decoding the icon or reading the url ends as
            // false.
            Log.e(TAG, "shortcut json: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * A removed shortcut stays pinned but disabled, so only enabled ones count.
     */
    private ShortcutInfoCompat findPinned(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        for (ShortcutInfoCompat info : ShortcutManagerCompat.getShortcuts(AppGlobals.getContext(),
                ShortcutManagerCompat.FLAG_MATCH_PINNED)) {
            if (id.equals(info.getId()) && info.isEnabled()) {
                return info;
            }
        }
        return null;
    }
}
