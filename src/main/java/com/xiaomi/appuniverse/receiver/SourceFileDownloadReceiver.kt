/*
 * Reacts to DownloadManager completion broadcasts for downloads that SourceFileDownloadHelper has
 * recorded as coming from a source file. The work runs in a background task, which confirms that
 * the download succeeded, reads the recorded JSON, finds the file's local URI and parses the APK
 * there. If the recorded source package is the listed browser and SourceFileDownloadHelper refuses
 * the downloaded package, the download is removed; otherwise the APK goes to the installer intent
 * built by MarketPackageManager. The recorded info is dropped once the local URI has been read,
 * but kept when the download did not succeed.
 */
package com.xiaomi.appuniverse.receiver

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.business_core.downloadinstall.MarketPackageManager
import com.xiaomi.appuniverse.business_ui.directmail.SourceFileDownloadHelper
import com.xiaomi.appuniverse.common.compat.DownloadManagerCompat
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.IOUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils
import org.json.JSONObject

/**
 * Used to handle the installation of sideloaded APKs.
 */
class SourceFileDownloadReceiver : BroadcastReceiver() {

    /**
     * Only ACTION_DOWNLOAD_COMPLETE is handled; other actions and a null intent are ignored.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            return
        }
        when (intent.action) {
            DownloadManager.ACTION_DOWNLOAD_COMPLETE ->
                handleOnDownloadComplete(context, intent)
        }
    }

    /**
     * When a download started from a source file completes successfully, either removes it
     * if the caller is a blocked browser, or hands the downloaded APK to the package installer.
     */
    private fun handleOnDownloadComplete(context: Context?, intent: Intent) {
        if (context == null) {
            return
        }
        // -1 is the default when the extra is missing, so it marks an intent without a download id
        // and ends handling.
        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        if (downloadId == -1L) {
            return
        }

        // DownloadManager queries and APK parsing run off the calling thread through
        // ThreadUtils.runInAsyncTask, with context captured for use there.
        ThreadUtils.runInAsyncTask {
            // A failed, unfinished or unknown download returns here without removing its recorded
            // source info.
            if (!isDownloadSucceed(downloadId)) {
                return@runInAsyncTask
            }
            val downloadInfoJson = SourceFileDownloadHelper.getSourceDownloadInfo(downloadId)
            if (downloadInfoJson == null) {
                Log.w(TAG, "download is not from source file.")
                return@runInAsyncTask
            }
            Log.i(TAG, "downloadId=${downloadId}   downloadInfoJson =  ${downloadInfoJson}")
            val uriStr = getLocalUri(downloadId)
            Log.i(TAG, "uriStr = $uriStr")
            // With no local file there is nothing to install, so the record is removed here,
            // before the try block whose finally would otherwise do it.
            if (uriStr.isNullOrBlank()) {
                SourceFileDownloadHelper.removeSourceDownloadInfo(downloadId)
                return@runInAsyncTask
            }
            try {
                val uri = Uri.parse(uriStr)
                val path = uri.path ?: return@runInAsyncTask
                // API 33 and later take the flags as a long through PackageInfoFlags; earlier
                // versions use the int overload with the same three flags.
                val packageInfo: PackageInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getPackageArchiveInfo(
                        path,
                        PackageManager.PackageInfoFlags.of(
                            PackageManager.GET_PERMISSIONS.toLong()
                                    or PackageManager.GET_META_DATA.toLong()
                                    or PackageManager.GET_SIGNATURES.toLong()
                        )
                    )
                } else {
                    context.packageManager.getPackageArchiveInfo(
                        path,
                        PackageManager.GET_PERMISSIONS
                                or PackageManager.GET_META_DATA
                                or PackageManager.GET_SIGNATURES
                    )
                }
                // A file that does not parse as an APK ends the task; the finally block still
                // removes the record.
                packageInfo ?: return@runInAsyncTask
                // optString gives a non-null value even when the key is missing, which the
                // non-null parameter of isInBrowserBlackList needs.
                val sourcePackageName = downloadInfoJson.optString("sourcePackageName")
                val downloadPackageName = packageInfo.packageName

                if (isInBrowserBlackList(context, sourcePackageName, downloadId, downloadPackageName)) {
                    // Remove the download of the blocked APK.
                    val downloadManager =
                        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    downloadManager.remove(downloadId)
                } else {
                    startPackageInstaller(context, path, sourcePackageName, downloadInfoJson)
                }
            } catch (e: UnsupportedOperationException) {
                Log.e(TAG, "handleOnDownloadComplete failed,because $e")
            } finally {
                SourceFileDownloadHelper.removeSourceDownloadInfo(downloadId)
                Log.i(TAG, "handleOnDownloadComplete removeSourceDownloadInfo $downloadId")
            }
        }
    }

    /**
     * Scans every download from an unfiltered query and returns COLUMN_LOCAL_URI of the row whose
     * id matches; it returns null when the cursor is empty, no row matches, or an exception is
     * caught and passed to ExceptionUtils.throwExceptionIfDebug.
     */
    private fun getLocalUri(downloadId: Long): String? {
        var cursor: Cursor? = null
        try {
            val downloadManager =
                AppGlobals.getContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            //support file://
            DownloadManagerCompat.tryEnableFileAccess()

            val query = DownloadManager.Query()
            cursor = downloadManager.query(query)
            if (cursor == null || cursor.count <= 0) {
                return null
            }
            while (cursor.moveToNext()) {
                val downloadIdColumnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)
                val id = cursor.getLong(downloadIdColumnIndex)
                if (downloadId == id) {
                    val uriColumnIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)
                    val localUri = cursor.getString(uriColumnIndex)
                    Log.i(TAG, "localUri = : $localUri")
                    return localUri
                }
            }
            return null
        } catch (e: Exception) {
            ExceptionUtils.throwExceptionIfDebug(e)
            return null
        } finally {
            // The cursor is closed on every exit, including the early returns inside the try.
            IOUtils.closeQuietly(cursor)
        }
    }

    /**
     * Returns whether the download with the given id has finished successfully.
     */
    private fun isDownloadSucceed(downloadId: Long): Boolean {
        var cursor: Cursor? = null
        // The query is filtered by id, so only the first row is read; a missing row counts as not
        // successful, and any status other than STATUS_SUCCESSFUL, such as failed or still
        // running, gives false.
        return try {
            val downloadManager =
                AppGlobals.getContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val query = DownloadManager.Query()
            query.setFilterById(downloadId)
            cursor = downloadManager.query(query)
            if (cursor == null || !cursor.moveToFirst()) {
                return false
            }
            val columnStatus = DownloadManager.COLUMN_STATUS
            val isSucceed =
                cursor.getInt(cursor.getColumnIndexOrThrow(columnStatus)) == DownloadManager.STATUS_SUCCESSFUL
            isSucceed
        } catch (e: IllegalArgumentException) {
            // Only IllegalArgumentException, which getColumnIndexOrThrow throws when the column is
            // absent, is turned into false; other exceptions propagate after the cursor is closed.
            e.printStackTrace()
            Log.e(TAG, "query downloadStatus failed, because " + e.toString())
            false
        } finally {
            cursor?.close()
        }
    }

    /**
     * Returns true only when the download came from com.android.browser and
     * SourceFileDownloadHelper.canInstallApk rejects the downloaded package name; any other source
     * is never blocked, and downloadId is not read.
     */
    private fun isInBrowserBlackList(
        context: Context,
        originatingPackageName: String,
        downloadId: Long,
        downloadPackageName: String
    ): Boolean {
        if (originatingPackageName == "com.android.browser") {
            return !SourceFileDownloadHelper.canInstallApk(context, downloadPackageName)
        }
        return false
    }

    private fun startPackageInstaller(
        context: Context,
        path: String,
        originatingPackageName: String?,
        downloadInfoJson: JSONObject
    ) {
        val intent = MarketPackageManager.get()
            .createInstallByPIIntent(path)
        // A null intent from createInstallByPIIntent means no install is started.
        if (intent == null) {
            Log.w(TAG, "install failed, because intent is null.")
            return
        }
        // Optional extras are copied from the recorded JSON only when they are present and not
        // blank.
        val url = downloadInfoJson.optString("apk_download_url")
        if (!url.isNullOrBlank()) {
            intent.putExtra("apk_download_url", url)
        }
        if (!originatingPackageName.isNullOrBlank()) {
            intent.putExtra("sourcePackageName", originatingPackageName)
        }

        // optInt yields 0 when the key is absent, so a missing uid is still put as 0; only an
        // explicit -1 is skipped.
        val originatingUid = downloadInfoJson.optInt("originatingUid")
        if (originatingUid != -1) {
            intent.putExtra("originatingUid", originatingUid)
        }

        // A failure to start the activity is logged and swallowed, so the background task still
        // reaches its finally block and the record is removed.
        try {
            context.startActivity(intent)
            Log.i(TAG, "startPackageInstaller success")
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    companion object {
        const val TAG = "SourceFileDownloadReceiver"
    }
}
