package com.xiaomi.appuniverse

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilterOutputStream
import java.io.OutputStream

/**
 * A package installer session as the store writes one, on Robolectric's: it takes the staging
 * progress, tells the names written into it, and once committed installs the APK written (with its
 * signing certificates) and reports success to the session's status receiver, with the status a
 * device sends.
 */
@Implements(PackageInstaller.Session::class)
class ShadowInstallerSession : ShadowPackageInstaller.ShadowSession() {
    private val names = ArrayList<String>()
    private val written = ByteArrayOutputStream()

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream {
        names.add(name)
        return object : FilterOutputStream(super.openWrite(name, offsetBytes, lengthBytes)) {
            override fun write(b: Int) {
                written.write(b)
                out.write(b)
            }

            override fun write(b: ByteArray, off: Int, len: Int) {
                written.write(b, off, len)
                out.write(b, off, len)
            }
        }
    }

    @Implementation
    fun setStagingProgress(progress: Float) {
    }

    @Implementation
    fun getNames(): Array<String> = names.toTypedArray()

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        val app = RuntimeEnvironment.getApplication()
        val apk = File.createTempFile("session", ".apk", app.cacheDir).apply { writeBytes(written.toByteArray()) }
        @Suppress("DEPRECATION")
        val info = app.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES)!!
        info.applicationInfo!!.uid = 10_900 + names.size
        shadowOf(app.packageManager).installPackage(info)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:${info.packageName}")))
        statusReceiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, info.packageName), null, null)
    }
}
