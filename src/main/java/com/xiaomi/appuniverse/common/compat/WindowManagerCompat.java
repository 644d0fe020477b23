/*
 * Invokes Window's addExtraFlags and clearExtraFlags reflectively on the window's runtime class
 * and passes the flag bits through unchanged. Nothing is returned, so callers get no sign of
 * whether the call took effect.
 */
package com.xiaomi.appuniverse.common.compat;

import android.view.Window;

import com.xiaomi.appuniverse.util.ReflectUtils;

public class WindowManagerCompat {
    public static void addExtraFlags(Window window, int extraFlags) {
        ReflectUtils.invoke(
                window.getClass(),
                window,
                "addExtraFlags",
                ReflectUtils.getMethodSignature(void.class, int.class),
                extraFlags
        );
    }

    public static void clearExtraFlags(Window window, int extraFlags) {
        ReflectUtils.invoke(
                window.getClass(),
                window,
                "clearExtraFlags",
                ReflectUtils.getMethodSignature(void.class, int.class),
                extraFlags
        );
    }
}
