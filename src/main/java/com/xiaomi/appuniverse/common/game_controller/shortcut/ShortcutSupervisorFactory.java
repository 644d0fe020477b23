/*
 * Lazily builds one shared ShortcutSupervisor. The impl argument is only checked for being
 * non-empty.
 */
package com.xiaomi.appuniverse.common.game_controller.shortcut;

import com.xiaomi.appuniverse.util.TextUtils;

public class ShortcutSupervisorFactory {
    public static final String IMPL_DEFAULT = "default";
    /**
     * Volatile, so the double-checked locking in create publishes a fully built supervisor.
     */
    private static volatile ShortcutSupervisor shortcutSupervisorImpl;

    private ShortcutSupervisorFactory() {
    }

    public static ShortcutSupervisor create(String impl) {
        // Any non-empty name returns the same instance, e.g. "default" and "x" alike. A null or
        // empty name throws.
        if (!TextUtils.isEmpty(impl)) {
            if (shortcutSupervisorImpl == null) {
                synchronized (ShortcutSupervisorFactory.class) {
                    if (shortcutSupervisorImpl == null) {
                        shortcutSupervisorImpl = new ShortcutSupervisorImplClassicShortcut();
                    }
                }
            }
            return shortcutSupervisorImpl;
        }
        throw new IllegalArgumentException("create ShortcutSupervisor for null impl");
    }
}
