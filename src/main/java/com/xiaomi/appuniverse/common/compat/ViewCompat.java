/*
 * Reaches View's isVisibleToUser and two pointInView overloads through ReflectUtils, looking them
 * up on the view's runtime class. A null result is turned into false, so callers always get a
 * plain boolean.
 */
package com.xiaomi.appuniverse.common.compat;

import android.view.View;

import com.xiaomi.appuniverse.util.ReflectUtils;

public class ViewCompat {
    public static boolean isVisibleToUser(View view) {
        boolean ret = false;
        Boolean value = (Boolean) ReflectUtils.invokeObject( // android.view.View#isVisibleToUser()
                view.getClass(),
                view,
                "isVisibleToUser",
                ReflectUtils.getMethodSignature(boolean.class)
        );
        if (value != null) {
            ret = value;
        }
        return ret;
    }

    public static boolean pointInView(View view, float localX, float localY) {
        boolean ret = false;
        // The signature pins the two-float overload; localX and localY are passed in that order.
        Boolean value = (Boolean) ReflectUtils.invokeObject(
                view.getClass(),
                view,
                "pointInView",
                ReflectUtils.getMethodSignature(boolean.class, float.class, float.class),
                localX,
                localY
        );
        if (value != null) {
            ret = value;
        }
        return ret;
    }

    public static boolean pointInView(View view, float localX, float localY, float slop) {
        boolean ret = false;
        // The signature must list three floats so the slop overload is matched rather than the
        // two-argument one.
        Boolean value = (Boolean) ReflectUtils.invokeObject(
                view.getClass(),
                view,
                "pointInView",
                ReflectUtils.getMethodSignature(boolean.class, float.class, float.class, float.class),
                localX,
                localY,
                slop
        );
        if (value != null) {
            ret = value;
        }
        return ret;
    }
}
