package com.xiaomi.appuniverse.provider

import android.content.AttributionSource
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.net.Uri
import android.os.Looper
import androidx.core.os.bundleOf
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.common.db.Db
import com.xiaomi.appuniverse.model.AttributionInfo
import com.xiaomi.appuniverse.util.UserAgreement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

/**
 * Another app asks the store, through its content provider (authority from the manifest), which of
 * its installed packages have updates: only the one the catalogue holds a newer version of comes back.
 */
@RunWith(StoreServerTestRunner::class)
class MarketProviderTest {

    @Test
    fun checkAppsUpdateCallAnswersThePackagesTheCatalogueHasNewerVersionsOf() {
        UserAgreement.notifyUserAgree()
        // Pocket Notes 4.0.0 is behind the catalogue's 4.1.2 (412); Quick Torch 3.0 (30) is its latest.
        installPackage("org.sample.pocketnotes", 400, "4.0.0", 10_101)
        installPackage("org.sample.quicktorch", 30, "3.0", 10_102)
        shadowOf(Looper.getMainLooper()).idle()

        val extras = Bundle().apply {
            putStringArrayList("packageNames", arrayListOf("org.sample.pocketnotes", "org.sample.quicktorch"))
        }
        // Another installed app calls by the manifest's authority
        val answer = asCaller(AUTHORITY).iContentProvider.call(CALLER_SOURCE, AUTHORITY, "checkAppsUpdate", null, extras)

        assertEquals(listOf("org.sample.pocketnotes"), answer!!.getStringArrayList("packageNameList"))
    }

    @Test
    fun referrerQueryWithASortOrderAnswersTheCallersAttribution() {
        // the store kept the referrer of the caller's install
        Db.MAIN.save(AttributionInfo(CALLER, "org.sample.adnetwork", 1_000, 2_000))
        val referrer = Uri.parse("content://com.xiaomi.appuniverse.provider.DirectMailProvider/referrer")
        val rows = asCaller(referrer.authority!!).iContentProvider.query(CALLER_SOURCE,
            referrer, null, bundleOf(ContentResolver.QUERY_ARG_SQL_SORT_ORDER to "install_finish_time DESC"), null)!!

        assertEquals(true, rows.moveToFirst())
        assertEquals("org.sample.adnetwork", rows.getString(rows.getColumnIndexOrThrow("referrer")))
    }

    /**
     * The provider of [authority] as the installed app CALLER reaches it: the binder delivers each
     * call on the provider's transport with the caller's identity.
     */
    private fun asCaller(authority: String): ContentProvider {
        installPackage(CALLER, 1, "1.0", CALLER_UID)
        ShadowBinder.setCallingUid(CALLER_UID)
        return RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient(authority)!!
            .use { it.localContentProvider!! }
    }

    private fun installPackage(packageName: String, versionCode: Int, versionName: String, uid: Int) {
        val info = PackageInfo()
        info.packageName = packageName
        @Suppress("DEPRECATION")
        info.versionCode = versionCode
        info.versionName = versionName
        info.applicationInfo = ApplicationInfo().also {
            it.packageName = packageName
            it.uid = uid
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
    }

    private companion object {
        const val AUTHORITY = "com.xiaomi.appuniverse.dbcache"
        const val CALLER = "org.sample.homescreen"
        const val CALLER_UID = 10_200
        val CALLER_SOURCE: AttributionSource = AttributionSource.Builder(CALLER_UID).setPackageName(CALLER).build()
    }
}
