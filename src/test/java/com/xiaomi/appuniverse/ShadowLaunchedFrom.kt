package com.xiaomi.appuniverse

import android.app.IActivityManager
import android.os.IBinder
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy
import java.util.WeakHashMap

/**
 * The activity manager's record of which app launched an activity (getLaunchedFromPackage/Uid):
 * the app a test named in [callers] for an activity it started, and for every other activity the
 * store itself, which started it. Its other calls answer nothing, as Robolectric's own do.
 */
@Implements(className = "android.app.ActivityManagerNative", isInAndroidSdk = false)
class ShadowLaunchedFrom {
    companion object {
        /** Callers by activity token. */
        val callers = WeakHashMap<IBinder, String>()

        @Implementation
        @JvmStatic
        fun getDefault(): IActivityManager = Proxy.newProxyInstance(IActivityManager::class.java.classLoader,
            arrayOf(IActivityManager::class.java)) { _, method, args ->
            val app = RuntimeEnvironment.getApplication()
            val caller = (args?.firstOrNull() as? IBinder)?.let { callers[it] } ?: app.packageName
            when (method.name) {
                "getLaunchedFromPackage" -> caller
                "getLaunchedFromUid" -> app.packageManager.getApplicationInfo(caller, 0).uid
                // the default value of the return type (the first of a new one-element array)
                else -> if (method.returnType.isPrimitive && method.returnType != Void.TYPE) {
                    java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(method.returnType, 1), 0)
                } else null
            }
        } as IActivityManager
    }
}
