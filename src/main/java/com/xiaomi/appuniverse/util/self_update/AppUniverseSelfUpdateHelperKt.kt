/*
 * Asks a server whether a newer app build exists and, if so, offers to download and install it.
 * checkSelfUpdate runs on an IO coroutine, sends a GET request carrying the device and client
 * parameters from appendBaseParameters, and parses the JSON reply into AppUniverseInfo. A code of
 * 0 leads to showUpdateDialog. Accepting the dialog starts downloadAndInstallApk, which deletes
 * any earlier APK, downloads to one fixed cache path, and hands the file to the system installer
 * through install.
 */
@file:JvmName("AppUniverseSelfUpdateHelperKt")

package com.xiaomi.appuniverse.util.self_update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import com.google.gson.Gson
import com.xiaomi.appuniverse.AppConfig
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackManager
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.common.network.connection.Connection
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder
import com.xiaomi.appuniverse.data.LanguageManager
import com.xiaomi.appuniverse.data.WakeLockManager
import com.xiaomi.appuniverse.provider.LazyFileProvider
import com.xiaomi.appuniverse.util.ActivityUtil
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ClientFlags
import com.xiaomi.appuniverse.util.Constants
import com.xiaomi.appuniverse.util.FileUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.self_update.AppUniverseSelfUpdateHelper.Companion.APK_NAME
import com.xiaomi.appuniverse.util.self_update.AppUniverseSelfUpdateHelper.Companion.TAG
import com.xiaomi.appuniverse.util.self_update.AppUniverseSelfUpdateHelper.Companion.WAKE_LOCK_KEY

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import miuix.appcompat.app.AlertDialog
import miuix.core.util.SystemProperties

import java.io.File

/**
 * Adds the device, locale, network and client parameters sent with the update check;
 * checkSelfUpdate calls it once per request, before requestJSON.
 */
private fun appendBaseParameters(conn: Connection) {
    conn.parameter.apply {
        add("ref", "selfUpdate")
        add("sdk", Client.getSdkVersion().toString())
        add("os", Client.getMiuiVersion())
        add("la", LanguageManager.get().language)
        add("co", LanguageManager.get().country)
        add("deviceType", Client.getDeviceType())
        add("marketVersion", Client.getMarketVersion())
        add("appUniverseApkChannel", OneTrackManager.getInstance().channel)
        add("miuiBigVersionName", Client.getMiuiBigVersionName())
        add("miuiBigVersionCode", Client.getMiuiBigVersionCode())
        add("model", Client.getModel())
        add("supportPatchVer", "0,1,2")
        // The region parameter falls back to "CN" when the system property is not set.
        add("lo", SystemProperties.get("ro.miui.region", "CN"))
        add("oaId", Client.getOaId())
        // The restricted Android ID is sent only as a fallback when no OAID is available.
        if (TextUtils.isEmpty(Client.getOaId())) {
            add("android_id", Client.getRestrictedAndroidId())
        }
        add("instance_id", Client.getInstanceId())
        add("network", ConnectivityManagerCompat.getNetworkType().type)
        add("carrier", Client.getCarrierWithRefresh())
        // The international parameter is left out when APP_TYPE is 0.
        if (AppConfig.APP_TYPE != 0) {
            add("international", AppConfig.APP_TYPE)
        }
        // Client flags are sent only when at least one flag is set, and the XMS client id and
        // version only when the XMS flag is among them.
        if (ClientFlags.getFlags() != 0L) {
            add("clientFlag", ClientFlags.getFlags())
            if (ClientFlags.isXMS()) {
                add("xmsClientId", Client.getXmsClientId())
                add("xmsVersion", Client.getXmsVersion())
            }
        }
    }
}

/**
 * Returns at once and runs the request on a new IO-dispatcher scope that is not tied to any
 * lifecycle; exceptions are only logged.
 */
fun checkSelfUpdate(context: Context) {
    CoroutineScope(Dispatchers.IO).launch {
        try {
            val conn = ConnectionBuilder.newSimpleBuilder(Constants.MARKET_SELF_UPDATE)
                .setUseGet(true)
                .useOkHttp()
                .newConnection()
            appendBaseParameters(conn)
            val err = conn.requestJSON()
            // Any network result other than OK ends the check silently, as does a null response.
            if (err != Connection.NetworkError.OK) {
                return@launch
            }
            val data = conn.response ?: return@launch
            val appUniverseInfo = Gson().fromJson(data.toString(), AppUniverseInfo::class.java)
            if (appUniverseInfo != null) {
                // Code -1 is only logged, 0 offers the update, and any other code is ignored.
                when (appUniverseInfo.code) {
                    -1 -> Log.i(TAG, "check update: ${appUniverseInfo.msg}")
                    0 -> showUpdateDialog(context, appUniverseInfo)
                }
            }
        } catch (exception: Exception) {
            Log.e(TAG, "check update exception: $exception")
        }
    }
}

/**
 * Builds the dialog with the given context, but shows it only when that context is an Activity
 * that has not finished; otherwise the update is dropped without notice.
 */
private fun showUpdateDialog(context: Context, appUniverseInfo: AppUniverseInfo) {
    val dialog = AlertDialog.Builder(context, R.style.AlertDialog_Theme_DayNight)
    with(dialog) {
        setTitle("应用更新")
        setMessage("检查到新版本，是否立即更新？")
        setPositiveButton("立即更新") { _, _ ->
            CoroutineScope(Dispatchers.IO).launch {
                downloadAndInstallApk(appUniverseInfo, context)
            }
        }
        setNegativeButton("暂不更新") { _, _ ->
            Log.i(TAG, "user cancel update!")
        }
        setCancelable(true)
    }
    if (context is Activity && !ActivityUtil.isActivityFinished(context)) {
        // The caller runs on an IO thread, so showing the dialog is posted to the main handler.
        AppGlobals.getMainHandler().post {
            dialog.show()
        }
    }
}

/**
 * Expects data to hold the APK URL; an empty link returns before anything is deleted or
 * downloaded.
 */
private fun downloadAndInstallApk(appUniverseInfo: AppUniverseInfo, context: Context) {
    val downloadLink = appUniverseInfo.data
    if (TextUtils.isEmpty(downloadLink)) {
        return
    }
    // Deletes the previous download so the fixed-name target file starts fresh.
    removeCachedApkFile()
    val conn = ConnectionBuilder.newSimpleBuilder(downloadLink).newConnection()

    val outFile = getApkFile()
    try {
        val err = conn.requestFile(outFile)
        if (err == Connection.NetworkError.OK) {
            // Held for at most 5 * 60 * 1000 = 300000 ms, five minutes; the finally block releases
            // the key whether the download failed, threw or reached install.
            WakeLockManager.acquire(WAKE_LOCK_KEY, 5 * 60 * 1000L)
            install(context, outFile)
        }
    } catch (e: Exception) {
        Log.e(TAG, "download apk error", e)
    } finally {
        WakeLockManager.release(WAKE_LOCK_KEY)
    }
}

/**
 * Always resolves to cacheDir/self_apk/appuniverse.apk and creates the folder if needed, so at
 * most one downloaded APK is kept.
 */
private fun getApkFile(): File {
    val context = AppGlobals.getContext()
    val cacheDir = context.cacheDir
    val apkDir = File(cacheDir, "self_apk")
    apkDir.mkdirs()
    return File(apkDir, APK_NAME)
}

/**
 * Returns null when no earlier download exists.
 */
private fun getCachedApkFile(): File? {
    val file = getApkFile()
    return if (!file.exists()) null else file
}

private fun getUriForFile(file: File): Uri {
    return LazyFileProvider.getUriForFile(
        AppGlobals.getContext(),
        "com.xiaomi.appuniverse.fileprovider",
        file
    )
}

private fun install(context: Context, outFile: File) {
    try {
        with(Intent(Intent.ACTION_VIEW)) {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setDataAndType(getUriForFile(outFile), "application/vnd.android.package-archive")
            } else {
                setDataAndType(Uri.fromFile(outFile), "application/vnd.android.package-archive")
            }
            context.startActivity(this)
        }
    } catch (exception: Exception) {
        Log.e(TAG, "install exception: $exception")
    }
}

/**
 * Does nothing when no cached APK is present.
 */
private fun removeCachedApkFile() {
    val file = getCachedApkFile()
    if (file != null) {
        FileUtils.remove(file.absolutePath)
    }
}
