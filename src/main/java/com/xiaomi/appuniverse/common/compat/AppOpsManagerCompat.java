/*
 * Queries app-op modes for this app through reflection on AppOpsManager.checkOpNoThrow, using the
 * calling process's uid and package name. The notification op constant is read reflectively when
 * the class loads, and the value 11 is kept if no Integer comes back.
 */
package com.xiaomi.appuniverse.common.compat;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.ReflectUtils;

public class AppOpsManagerCompat {

    public static int OP_POST_NOTIFICATION = 11;


    static {
        Object fieldValue = ReflectUtils.getFieldValue(android.app.AppOpsManager.class, android.app.AppOpsManager.class, "OP_POST_NOTIFICATION", "Ljava/lang/String;");
        if (fieldValue instanceof Integer) {
            OP_POST_NOTIFICATION = ((Integer) fieldValue).intValue();
        } else {
            OP_POST_NOTIFICATION = 11;
        }
    }

    /**
     * Fills in Process.myUid() and the app's own package name, so only this app's mode is checked;
     * for example, passing OP_POST_NOTIFICATION returns this app's mode for the notification op.
     */
    public static int checkOpNoThrow(int op) {
        return checkOpNoThrow(op, Process.myUid(), AppGlobals.getContext().getPackageName());
    }

    private static int checkOpNoThrow(int op, int uid, String packageName) {
        Integer ret = (Integer) ReflectUtils.invokeObject(android.app.AppOpsManager.class, (AppOpsManager) MarketUtils.getSystemService(Context.APP_OPS_SERVICE), "checkOpNoThrow", ReflectUtils.getMethodSignature(Integer.TYPE, Integer.TYPE, Integer.TYPE, String.class), Integer.valueOf(op), Integer.valueOf(uid), packageName);
        // A null reflective result counts as MODE_ALLOWED.
        return ret != null ? ret.intValue() : AppOpsManager.MODE_ALLOWED;
    }
}
