/*
 * Reflective helpers that create an AssetManager through its hidden constructor and add an asset
 * path to one.
 */
package com.xiaomi.appuniverse.common.compat;

import android.content.res.AssetManager;

import com.xiaomi.appuniverse.util.ReflectUtils;

public class AssetManagerCompat {

    private static Class<?> sAssetManagerClazz = ReflectUtils.getClass("android.content.res.AssetManager");

    /**
     * Returns the cookie from addAssetPath, or 0 when the call throws or returns null, because
     * unboxing a null result throws inside the try.
     */
    public static int addAssetPath(AssetManager am, String path) {
        try {
            return (Integer) ReflectUtils.invokeObject(sAssetManagerClazz, am, "addAssetPath", ReflectUtils.getMethodSignature(int.class, String.class), path);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Returns null when instantiation fails.
     */
    public static AssetManager newAssetManager() {
        AssetManager am = null;
        try {
            return (AssetManager) sAssetManagerClazz.newInstance();
        } catch (Exception e) {
            return am;
        }
    }
}
