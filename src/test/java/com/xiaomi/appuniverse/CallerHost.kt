package com.xiaomi.appuniverse

import android.app.Application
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The device around the store as the jobs for other apps meet it: the calling apps installed on
 * it and binding to the store's services as they do.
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

    private val runs = SystemRuns()

    /** Runs the main looper and the services the app starts until condition holds (SystemRuns). */
    fun waitFor(condition: () -> Boolean) = runs.waitFor(condition)
}
