package com.xiaomi.appuniverse

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.IBinder
import android.os.Looper
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.receiver.MyPackageMonitor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.time.Duration

/**
 * The device around the store as the jobs for other apps meet it: the calling apps installed on
 * it, binding to the store's services as they do, and waits that run the main looper and the
 * services the app starts.
 */
class CallerHost {
    val app: Context = RuntimeEnvironment.getApplication()

    /**
     * Installs an app as the system does, which tells the store's package monitor (registered a
     * moment after the store starts), and waits until the store knows it.
     */
    fun install(packageName: String, uid: Int, system: Boolean = false, signatures: Array<Signature>? = null,
                versionCode: Int = 1): PackageInfo {
        val info = PackageInfo()
        info.packageName = packageName
        @Suppress("DEPRECATION")
        info.versionCode = versionCode
        @Suppress("DEPRECATION")
        info.signatures = signatures
        info.applicationInfo = ApplicationInfo().also {
            it.packageName = packageName
            it.uid = uid
            if (system) it.flags = ApplicationInfo.FLAG_SYSTEM
        }
        waitFor { shadowOf(app as Application).registeredReceivers.any { it.broadcastReceiver is MyPackageMonitor } }
        shadowOf(app.packageManager).installPackage(info)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$packageName")))
        waitFor { LocalAppManager.getManager().getLocalAppInfo(packageName, false) != null }
        return info
    }

    /** Binds as a caller does and returns the binder it connects with (null if none). */
    fun bind(intent: Intent): IBinder? {
        var binder: IBinder? = null
        app.bindService(intent, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                binder = service
            }

            override fun onServiceDisconnected(name: ComponentName) {}
        }, Context.BIND_AUTO_CREATE)
        shadowOf(Looper.getMainLooper()).idle()
        return binder
    }

    @Suppress("DEPRECATION")
    fun archive(apk: File): PackageInfo =
        app.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES)!!

    private val services = HashMap<Class<*>, ServiceController<out Service>>()
    private var startId = 0

    /** Runs the main looper and the services the app starts, in real time, until condition holds. */
    fun waitFor(seconds: Int = 15, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            while (true) {
                val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: break
                val info = app.packageManager.resolveService(started, 0)?.serviceInfo
                if (info?.packageName != app.packageName) continue
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(info.name) as Class<Service>
                services.getOrPut(type) { Robolectric.buildService(type, started).create() }
                    .withIntent(started).startCommand(0, ++startId)
            }
            Thread.sleep(50)
        }
        return condition()
    }
}
