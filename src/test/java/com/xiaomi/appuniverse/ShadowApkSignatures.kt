package com.xiaomi.appuniverse

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import java.util.jar.JarFile

/**
 * The package manager reading an APK file's signing certificates (GET_SIGNATURES), which
 * Robolectric's cannot do on the JVM: here from the APK's JAR signature, which the store
 * stand-in's APKs carry.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowApkSignatures : ShadowApplicationPackageManager() {

    @Suppress("DEPRECATION")
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and PackageManager.GET_SIGNATURES.inv()) ?: return null
        if (flags and PackageManager.GET_SIGNATURES != 0) {
            JarFile(archiveFilePath).use { jar ->
                val manifest = jar.getJarEntry("AndroidManifest.xml")
                // an entry's certificates are known once it has been read whole
                jar.getInputStream(manifest).use { it.readBytes() }
                info.signatures = manifest.certificates?.map { Signature(it.encoded) }?.toTypedArray()
            }
        }
        return info
    }
}
