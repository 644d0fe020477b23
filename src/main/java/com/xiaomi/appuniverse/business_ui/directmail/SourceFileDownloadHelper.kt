/*
 * Queues APK downloads through the system DownloadManager and stores, per download ID, a JSON
 * record of the source URL, local file URI and calling package in a dedicated preferences file,
 * which getSourceDownloadInfo and removeSourceDownloadInfo later read or drop. startDownload
 * validates the input, checks free space and picks a destination inside the Downloads directory.
 * It enqueues the request and saves the record only after that succeeds. The helper also opens the
 * system download list by trying three intent actions in turn, and decides whether a package may
 * be installed by reading a block list from a content provider.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.compat.DownloadManagerCompat
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SourceFileInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.TextUtils
import java.io.File
import org.json.JSONException
import org.json.JSONObject

class SourceFileDownloadHelper {

    companion object {
        const val TAG = "SourceFileDownloadHelper"

        private const val MIUI_INTENT_VIEW_DOWNLOADS_LIST = "miui.intent.action.VIEW_DOWNLOADS_LIST"
        private const val INTENT_VIEW_DOWNLOADS_LIST = "android.intent.action.VIEW_DOWNLOADS_LIST"
        private const val MIUI_INTENT_VIEW_DOWNLOADS_LIST_NEXT =
            "miui.intent.action.VIEW_DOWNLOADS_LIST.next"
        private const val SYSTEM_DOWNLOAD_MANAGER_PACKAGE_NAME =
            "com.android.providers.downloads.ui"
        private const val BROWSER_INSTALL_BLACK_URI =
            "content://com.miui.browser.provider.ApksInstallBlackProvider"

        const val EXTRA_DOWNLOAD_URL = "apk_download_url"
        const val LOCAL_URI = "local_uri"

        @JvmStatic
        fun getSourceDownloadInfo(downloadId: Long): JSONObject? {
            // Records are keyed by the decimal string of the download ID, the same key
            // saveSourceFileDownloadInfo writes, and a missing key yields the empty default.
            val json = PrefUtils.getString(
                downloadId.toString(),
                "",
                PrefUtils.PrefFile.SOURCE_FILE_DOWNLOAD
            )
            // Null is returned both when no record exists and when the stored text is not valid
            // JSON, so callers cannot tell these two cases apart.
            return if (TextUtils.isEmpty(json)) {
                null
            } else {
                try {
                    JSONObject(json)
                } catch (e: JSONException) {
                    Log.e(TAG, "getSourceDownloadInfo failed，because $e")
                    null
                }
            }
        }

        @JvmStatic
        fun removeSourceDownloadInfo(downloadId: Long) {
            PrefUtils.remove(downloadId.toString(), PrefUtils.PrefFile.SOURCE_FILE_DOWNLOAD)
        }

        /**
         * 开始直邮资源下载
         *
         * @param iNativeContext
         * @param sourceFileInfo
         */
        @JvmStatic
        fun startDownload(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            sourceFileInfo: SourceFileInfo,
            filename: String? = null
        ): Boolean {
            // Both fields must be non-blank before any override, so a blank original name fails
            // even when a non-blank filename argument is supplied.
            if (sourceFileInfo.sourceFileUrl.isNullOrBlank() || sourceFileInfo.sourceFileName.isNullOrBlank()) {
                Log.i(
                    TAG,
                    "download failed, because sourceFileUrl is ${sourceFileInfo.sourceFileUrl}, sourceFileName is ${sourceFileInfo.sourceFileName}"
                )
                return false
            }

            // The override is written into the passed-in object itself, so the caller sees the new
            // name after return even if the download later fails.
            if (!filename.isNullOrBlank()) {
                sourceFileInfo.sourceFileName = filename
            }

            // A null size makes checkSpaceEnough fall back to requiring 1 MB free.
            if (!checkSpaceEnough(sourceFileInfo.sourceFileSize)) {
                Log.i(
                    TAG,
                    "download failed, because space not enough"
                )
                return false
            }
            val uri = Uri.parse(sourceFileInfo.sourceFileUrl)
            try {
                val request =
                    DownloadManager.Request(uri).apply { setMimeType("application/vnd.android.package-archive") }
                // The size hint is passed only when it is known and positive; null or zero sizes
                // are skipped.
                sourceFileInfo.sourceFileSize?.takeIf { it > 0L }?.let {
                    DownloadManagerCompat.setRequestFileSize(request, it)
                }
                val downloadDir = getExternalDownloadDir()
                // The name cannot be null here, because blank names already returned false above.
                val destFile = File(downloadDir, sourceFileInfo.sourceFileName!!)
                // Rejects names that leave the Downloads directory once canonicalized; for example
                // "../x.apk" resolves to the parent of downloadDir and returns false.
                if (!isInsideDir(downloadDir, destFile)) {
                    Log.i(
                        TAG,
                        "download failed, because sourceFileName is ${sourceFileInfo.sourceFileName}"
                    )
                    return false
                }
                val destUri =
                    Uri.fromFile(destFile)
                request.setDestinationUri(destUri)
                request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_HIDDEN or
                            DownloadManager.Request.VISIBILITY_VISIBLE
                )
                val downloadManager =
                    AppGlobals.getContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // The record is saved only after enqueue returns an ID; if enqueue throws, the
                // catch below returns false and nothing is stored.
                val downloadId = downloadManager.enqueue(request)
                saveSourceFileDownloadInfo(
                    downloadId,
                    sourceFileInfo.sourceFileUrl,
                    destUri.toString(),
                    iNativeContext.uiContext.callingPackage,
                    iNativeContext.uiContext.callingPackageUid
                )
                return true
            } catch (e: Exception) {
                Log.e(TAG, "download failed, $e")
                return false
            }

        }

        /**
         * 检测空间是否足够，approxSize包体积大小，可能为空
         *
         * @return true，空间足够
         */
        private fun checkSpaceEnough(approxSize: Long?): Boolean {
            // Storage must be mounted; when it is not, or when StatFs throws, the result stays
            // false.
            val state = Environment.getExternalStorageState()
            var canProcessed = false
            if (Environment.MEDIA_MOUNTED == state) {
                val sdExternalPath = Environment.getExternalStorageDirectory()
                try {
                    val stat = StatFs(sdExternalPath.path)
                    // at least 1 MB free when the size is unknown
                    canProcessed = (stat.blockSizeLong * stat.availableBlocksLong) >= 1048576L
                    if (approxSize != null) {
                        // A known size replaces the 1 MB rule: with 50 MB available, a 60 MB size
                        // gives false and a 10 MB size gives true, and an exactly equal size fails
                        // because the comparison is strict.
                        canProcessed = stat.availableBytes > approxSize
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(TAG, "download failed, because $e")
                }
            } else {
                Log.i(TAG, "download failed, sd card not mounted")
            }
            return canProcessed
        }

        /**
         * Get the public Downloads directory, or the app's external files
         * Downloads directory when the public one cannot be created.
         */
        private fun getExternalDownloadDir(): File {
            // The app-specific Downloads directory is used only when the public one still does not
            // exist after mkdirs; if that lookup returns null, the assertion throws and
            // startDownload's catch turns it into false.
            var retVal = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!retVal.exists()) {
                try {
                    retVal.mkdirs()
                } catch (e: Exception) {
                    Log.e(TAG, "getExternalDownloadDir failed, $e")
                }
                if (!retVal.exists()) {
                    retVal = AppGlobals.getContext()
                        .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
                }
            }
            return retVal
        }

        private fun isInsideDir(dir: File, file: File): Boolean {
            // Canonical paths resolve ".." segments and symlinks before the comparison. The
            // appended separator keeps a sibling such as Downloads2 from counting as inside
            // Downloads, and the directory itself does not count as inside.
            val dirPath = dir.canonicalPath
            val filePath = file.canonicalPath
            return filePath.startsWith(dirPath + File.separator)
        }

        private fun saveSourceFileDownloadInfo(
            downloadId: Long,
            sourceFileUrl: String?,
            localUri: String,
            sourcePackageName: String,
            originatingUid: Int?
        ) {
            // With org.json, putting a null value removes the key, so a null URL or uid leaves
            // that key absent from the stored record.
            val json = JSONObject()
            json.put(EXTRA_DOWNLOAD_URL, sourceFileUrl)
            json.put(LOCAL_URI, localUri)
            json.put("sourcePackageName", sourcePackageName)
            json.put("originatingUid", originatingUid)
            val jsonString = json.toString()
            PrefUtils.setString(
                downloadId.toString(),
                jsonString,
                PrefUtils.PrefFile.SOURCE_FILE_DOWNLOAD
            )
            Log.i(TAG, "saveSourceFileDownloadInfo:  downloadId= $downloadId  + json= $json")
        }

        /**
         * The first action that the download UI package resolves is used, tried in the order MIUI
         * action, standard action, then the MIUI ".next" variant. If none resolves, the method
         * logs and returns without starting anything.
         */
        fun startDownloadManagerPage(context: Context) {
            val action: String?
            action = if (isActivityResolved(
                    context,
                    MIUI_INTENT_VIEW_DOWNLOADS_LIST
                )
            ) {
                MIUI_INTENT_VIEW_DOWNLOADS_LIST
            } else if (isActivityResolved(
                    context,
                    INTENT_VIEW_DOWNLOADS_LIST
                )
            ) {
                INTENT_VIEW_DOWNLOADS_LIST
            } else if (isActivityResolved(
                    context,
                    MIUI_INTENT_VIEW_DOWNLOADS_LIST_NEXT
                )
            ) {
                MIUI_INTENT_VIEW_DOWNLOADS_LIST_NEXT
            } else {
                Log.i(TAG, "startDownloadManagerPage failed ,because action is null")
                return
            }
            try {
                // The intent is pinned to the same package used during resolution, and NEW_TASK
                // lets a non-Activity context start it.
                with(Intent(action)) {
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("intent_extra_application_packagename", AppGlobals.getPkgName())
                    setPackage(SYSTEM_DOWNLOAD_MANAGER_PACKAGE_NAME)
                    putExtra("intent_extra_is_nightmode", Client.isEnableDarkMode())
                    context.startActivity(this)
                }
            } catch (e: ActivityNotFoundException) {
                Log.e(TAG, e.message, e)
            }

        }

        /**
         * MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
         * what startActivity needs for an implicit intent.
         */
        private fun isActivityResolved(context: Context, action: String): Boolean {
            val intent = Intent(action)
            intent.setPackage(SYSTEM_DOWNLOAD_MANAGER_PACKAGE_NAME)
            return context.packageManager.resolveActivity(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            ) != null
        }

        /**
         * The result defaults to true whenever the block list cannot be read: a null cursor, an
         * empty cursor or a missing column all allow installation.
         */
        fun canInstallApk(context: Context, packageName: String): Boolean {
            val browserInstallBlackUri = Uri.parse(BROWSER_INSTALL_BLACK_URI)
            val cursor = context.contentResolver.query(
                browserInstallBlackUri,
                null,
                null,
                null,
                null
            )
            Log.d(TAG, "canInstallApk cursor is $cursor")
            if (cursor == null) {
                return true
            }

            try {
                if (!cursor.moveToFirst()) {
                    return true
                }
                val supportBlackColumnIndex = cursor.getColumnIndexOrThrow("supportBlack")
                val supportBlack = cursor.getInt(supportBlackColumnIndex)
                val apksInstallBlackColumnIndex = cursor.getColumnIndexOrThrow("apksInstallBlack")
                val apksInstallBlack = cursor.getString(apksInstallBlackColumnIndex)
                Log.d(
                    TAG,
                    "canInstallApk supportBlack is $supportBlack, apksInstallBlack is $apksInstallBlack"
                )
                // Blocking applies only when supportBlack is 1 and the list is non-blank. The list
                // is split on commas and matched exactly, so "com.a,com.b" blocks "com.b" but
                // allows "com.c", and an entry written with a leading space never matches.
                return if (supportBlack != 1 || apksInstallBlack.isNullOrBlank()) {
                    true
                } else {
                    val packageNameList = apksInstallBlack.split(",")
                    val valid = !packageNameList.any { it == packageName }
                    valid
                }
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "query apksInstallBlack failed, because $e")
            } finally {
                // The cursor is closed on every path, including the early returns inside the try
                // block.
                cursor.close()
            }
            return true
        }
    }

}
