/*
 * Serves other apps through a content provider: attribution records from the main database, a
 * one-row capability cursor, and per-package download status through call(). The shared uriMatcher
 * only learns its two paths in onCreate, so query relies on onCreate having run first. A referrer
 * query without selection arguments is limited to rows whose package_name is the caller's own
 * package. A query with arguments runs the caller's selection only when the caller holds the
 * internal permission or its signature matches the trust list in ClientConfig. Insert, update,
 * delete and getType do nothing and return null or 0.
 */
package com.xiaomi.appuniverse.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Bundle

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_ui.directmail.DmDetailStyle
import com.xiaomi.appuniverse.common.db.Db
import com.xiaomi.appuniverse.model.AttributionInfo
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.UserAgreement

import com.litesuits.orm.db.annotation.Table

class DirectMailProvider : ContentProvider() {

    companion object {
        const val TAG = "DirectMailProvider"

        const val AUTHORITY = "com.xiaomi.appuniverse.provider.DirectMailProvider"


        const val MATCH_CODE_REFERRER = 100
        const val MATCH_CODE_DOWNLOAD_STATUS = 200
        private const val COLUMN_SUPPORT = "support"
        private const val COLUMN_DETAIL_STYLE = "detailStyle"
        private const val COLUMN_SUPPORT_VIRTUAL = "supportVirtual"
        private const val COLUMN_SUPPORT_DOWNLOAD_GUIDE = "supportDownloadGuide"
        private val DIRECT_MAIL_COLUMNS = arrayOf(
            COLUMN_SUPPORT,
            COLUMN_DETAIL_STYLE,
            COLUMN_SUPPORT_VIRTUAL,
            COLUMN_SUPPORT_DOWNLOAD_GUIDE
        )

        /**
         * Minimum versionCode of com.miui.packageinstaller that isSupportDownloadGuide accepts.
         */
        private const val PACKAGE_INSTALLER_SUPPORT_MODIFY = 429

        /**
         * Shared by every instance through the companion, and filled only by onCreate.
         */
        val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)
    }


    override fun onCreate(): Boolean {
        uriMatcher.addURI(AUTHORITY, "referrer", MATCH_CODE_REFERRER)
        uriMatcher.addURI(AUTHORITY, "status", MATCH_CODE_DOWNLOAD_STATUS)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        // MATCH_CODE_DOWNLOAD_STATUS has no branch of its own here, so "status" gets the same
        // capability row as any unmatched URI.
        return when (uriMatcher.match(uri)) {
            MATCH_CODE_REFERRER -> {
                // With no readable database the query returns null before any permission check.
                val db = Db.MAIN.readableDatabase ?: return null
                try {
                    // Without arguments the caller's selection string is ignored, and the fixed
                    // filter binds the caller's package, so an app reads only its own rows.
                    if (selectionArgs == null || selectionArgs.isEmpty()) {
                        return db.query(
                            AttributionInfo::class.java.getAnnotation(Table::class.java).value,
                            projection,
                            "package_name=?",
                            arrayOf(callingPackage),
                            null,
                            null,
                            sortOrder,
                            null
                        )
                    }
                    // Checked only when arguments are given, because they let the caller filter
                    // rows of any package.
                    val isSystemOrSignatureApp = MarketUtils.checkPermission(
                        "miui.permission.USE_INTERNAL_GENERAL_API", callingPackage
                    )
                    Log.d(TAG, "isSystemOrSignatureApp =$isSystemOrSignatureApp")
                    // containsKey is evaluated first, so the non-null assertion on callingPackage
                    // is reached only for a package present in the trust map; the stored value
                    // must equal the signature reported by PkgUtils.
                    val signMatchResult = (ClientConfig.get().queryPermissionTrustApps.containsKey(callingPackage) &&
                            (
                                PkgUtils.getSignature(callingPackage!!)
                                    == ClientConfig.get().queryPermissionTrustApps[callingPackage]
                                )
                            )

                    // Either check is enough to run the caller's own selection and arguments; a
                    // caller that passes neither gets null, not an empty cursor.
                    if (isSystemOrSignatureApp || signMatchResult) {
                        db.query(
                            AttributionInfo::class.java.getAnnotation(Table::class.java).value,
                            projection,
                            selection,
                            selectionArgs,
                            null,
                            null,
                            sortOrder,
                            null
                        )
                    } else {
                        null
                    }
                } catch (e: SecurityException) {
                    Log.e(TAG, "query failed: e=$e")
                    null
                } catch (e: SQLiteException) {
                    Log.e(TAG, "query failed: e=$e")
                    null
                }
            }
            else -> MatrixCursor(DIRECT_MAIL_COLUMNS).apply {
                // support and supportVirtual are always true; the other two columns are computed
                // on each query.
                newRow()
                    .add(COLUMN_SUPPORT, true)
                    .add(COLUMN_DETAIL_STYLE, DmDetailStyle.supportedDetailStyle)
                    .add(COLUMN_SUPPORT_VIRTUAL, true)
                    .add(COLUMN_SUPPORT_DOWNLOAD_GUIDE, isSupportDownloadGuide())
            }
        }
    }

    /**
     * Returns null unless the user agreement allows network use, the caller's package is known and
     * non-blank, and a bundle was passed; "queryDownloadStatus" is the only method handled.
     */
    override fun call(method: String, arg: String?, bundle: Bundle?): Bundle? {
        if (!UserAgreement.allowConnectNetwork()) return null
        val packageName: String? = callingPackage
        if (packageName.isNullOrBlank() || bundle == null) {
            return null
        }
        return when (method) {
            "queryDownloadStatus" -> queryDownLoadStatus(packageName, bundle)
            else -> null
        }
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int = 0


    /**
     * False when the installer is not installed (null package info), when its versionCode is below
     * 429, or in elder mode; for example, versionCode 430 outside elder mode gives true.
     */
    private fun isSupportDownloadGuide(): Boolean {
        return PkgUtils.getPackageInfo("com.miui.packageinstaller", 0)?.versionCode?.let {
            it >= PACKAGE_INSTALLER_SUPPORT_MODIFY && !ElderChecker.isElderMode()
        } == true
    }


    /**
     * Reads the "packageNames" list and returns null if it is missing; a package with no download
     * info for this caller is skipped, so the result can be shorter than the request.
     */
    private fun queryDownLoadStatus(callingPackage: String, bundle: Bundle): Bundle? {
        val packages: ArrayList<String> =
            bundle.getStringArrayList("packageNames") ?: return null
        val result = Bundle()
        val statusList = ArrayList<Bundle>()
        for (pkg in packages) {
            val downloadInfo: DownloadInstallInfo =
                DownloadInstallInfo.getDownloadInfo(pkg, callingPackage) ?: continue

            // Map the internal download state to the status code reported to the caller
            val status: Int = when (downloadInfo.state) {
                -12, -8, -3, -1 -> if (downloadInfo.isPaused) 3005 else 3001
                -11 -> 3003
                -9 -> 3002
                -4 -> 3007
                else -> -1
            }
            // For example, state -3 while paused gives status 3005, and unpaused gives 3001; a
            // state not listed gives -1, and the percent is passed on unchanged.
            statusList.add(createBundle(pkg, status, downloadInfo.downloadPercent))
        }
        // The result reuses the request key "packageNames", but here it holds a list of bundles
        // rather than strings.
        result.putParcelableArrayList("packageNames", statusList)
        return result
    }

    /**
     * Builds one entry of the status list with the keys packageName, status and progress.
     */
    private fun createBundle(packageName: String, status: Int, percent: Int): Bundle {
        val bundle = Bundle()
        bundle.putString("packageName", packageName)
        bundle.putInt("status", status)
        bundle.putInt("progress", percent)
        return bundle
    }
}
