package com.xiaomi.appuniverse.util;

import com.xiaomi.appuniverse.ui.debug.DebugActivity;

/**
 * Runs a task once per installation, remembered by its key. The debug screen's "always run one
 * shot" switch makes every call run it.
 */
public class OneShotUtils {
    private static final String KEY_PREFIX = "one_shot_";

    public static synchronized void runOnce(String key, Runnable task) {
        String prefKey = KEY_PREFIX + key;
        if (PrefUtils.getBoolean(prefKey, false)
                && !DebugActivity.isEnabled(DebugActivity.KEY_ALWAYS_RUN_ONE_SHOT)) {
            return;
        }
        PrefUtils.setBoolean(prefKey, true);
        task.run();
    }
}
