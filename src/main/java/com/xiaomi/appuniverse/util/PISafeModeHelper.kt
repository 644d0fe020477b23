/*
 * Reads the security-mode switches from secure system settings, writes risky-download rows into
 * the package installer's content provider, and opens the page that turns the mode on. The checks
 * are layered. getSafeModelType calls isSafeModelEnable, which first requires the installer's
 * version code to reach the minimum. The download-warning check in turn requires
 * isSafeModelEnable. Each settings read and package lookup catches any exception, logs it and
 * returns a fixed fallback, so callers never see a throw. System access goes through AppGlobals,
 * so only opening the page needs a Context.
 */
package com.xiaomi.appuniverse.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.model.SecurityModeRiskAppInfo

import miui.provider.ExtraSettings

/**
 * Minimum installer version code for isPISupportRiskAppWarn to pass; a version code of 499 fails,
 * which makes every mode query report off.
 */
private const val PACKAGE_INSTALLER_SUPPORT_SAFE_MODE_ELDER_STYLER = 500

private const val BROWSER_DOWNLOAD_RISK_APP_URI =
    "content://com.miui.packageInstaller.provider.SecurityModeRiskAppProvider"
private const val PATH_RISK_LIST = "getRiskList"
// 精简模式
private const val SAFE_MODE_ENABLE = "miui_safe_mode"
// 精简模式风险应用下载提醒
private const val MI_PROTECT_RISK_APP_DOWNLOAD_WARN = "miui_miprotect_risk_app_download_warn"
// 样式（普通/大字老人版）
private const val SECURITY_MODE_STYLE = "miui_security_mode_style"
/**
 * Fallback for the style read, so an unset style compares as not elder.
 */
private const val SECURITY_MODE_STYLE_NORMAL = "normal"
private const val SECURITY_MODE_STYLE_ELDER = "elder"

/**
 * Column keys for the ContentValues row built by insertRiskApp; the receiving provider reads
 * values by these names.
 */
private const val COLUMN_PACKAGE_NAME = "package_name"
private const val COLUMN_APP_ID = "app_id"
private const val COLUMN_DISPLAY_NAME = "display_name"
private const val COLUMN_VERSION_NAME = "version_name"
private const val COLUMN_VERSION_CODE = "version_code"
private const val COLUMN_ICON = "icon"
private const val COLUMN_SOURCE_FILE_NAME = "source_file_name"
private const val COLUMN_SOURCE_FILE_SIZE = "source_file_size"
private const val COLUMN_SOURCE_FILE_URL = "source_file_url"
private const val COLUMN_SOURCE_FILE_HINT = "source_file_hint"
private const val COLUMN_REFERRER = "referrer"
private const val COLUMN_RISK_CONTENT = "risk_content"
private const val COLUMN_UPDATE_TIME = "update_time"

class PISafeModeHelper {
    /**
     * Codes returned by getSafeModelType: 0 when the mode is off or unsupported, 1 for the normal
     * style, 2 for the elder style.
     */
    object PISafeModeType {
        var TYPE_DEFAULT_NO = 0
        var TYPE_NORMAL = 1
        var TYPE_ELDER = 2
    }

    companion object {

        const val TAG = "PISafeModeHelper"

        /**
         * Resolves the package to its user-visible label through getSourceInfo; a null name, an
         * unknown package or a failed lookup all yield "" rather than null.
         */
        fun getCallingPackageName(callingPackage: String?): String {
            return getSourceInfo(callingPackage)?.loadLabel(AppGlobals.getPackageManager())?.toString() ?: ""
        }

        /**
         * Builds one row from the info and inserts it through a provider client. If no provider is
         * registered the client is null and the insert is skipped, though the info log still runs.
         * Any exception, including one from the insert, is logged and swallowed.
         */
        fun insertRiskApp(riskAppInfo: SecurityModeRiskAppInfo) {
            try {
                val uri = Uri.withAppendedPath(Uri.parse(BROWSER_DOWNLOAD_RISK_APP_URI), PATH_RISK_LIST)
                val values = ContentValues()
                values.put(COLUMN_PACKAGE_NAME, riskAppInfo.pkgName)
                values.put(COLUMN_APP_ID, riskAppInfo.appId)
                values.put(COLUMN_DISPLAY_NAME, riskAppInfo.displayName)
                values.put(COLUMN_VERSION_CODE, riskAppInfo.versionCode)
                values.put(COLUMN_VERSION_NAME, riskAppInfo.versionName)
                // The icon column stores host and iconUrl joined into one string, e.g. host "h/"
                // and iconUrl "i.png" give "h/i.png".
                values.put(COLUMN_ICON, riskAppInfo.host + riskAppInfo.iconUrl)
                values.put(COLUMN_SOURCE_FILE_NAME, riskAppInfo.sourceFileName)
                values.put(COLUMN_SOURCE_FILE_SIZE, riskAppInfo.sourceFileSize)
                values.put(COLUMN_SOURCE_FILE_URL, riskAppInfo.sourceFileUrl)
                values.put(COLUMN_SOURCE_FILE_HINT, riskAppInfo.sourceFileHint)
                values.put(COLUMN_RISK_CONTENT, riskAppInfo.riskContent)
                values.put(COLUMN_REFERRER, riskAppInfo.referrer)
                values.put(COLUMN_UPDATE_TIME, riskAppInfo.updateTime)
                // acquireContentProviderClient returns null when no provider matches the URI's
                // authority.
                val client =
                    AppGlobals.getContentResolver().acquireContentProviderClient(uri)
                if (client != null) {
                    client.insert(uri, values)
                }
                Log.i(TAG, "insertRiskApp sourceFileName = " + riskAppInfo.sourceFileName)
            } catch (e: Exception) {
                Log.w(TAG, "insertRiskApp error " + e.message)
                e.printStackTrace()
            }
        }

        /**
         * Returns true only when the mode itself is on. The warning setting then defaults to true
         * when unset, and a read failure also returns true, so the warning stays on unless
         * explicitly turned off.
         */
        fun isSafeModelRiskAppDownloadWarnEnable(): Boolean =
            if (!isSafeModelEnable()) {
                false
            } else try {
                ExtraSettings.Secure.getBoolean(
                    AppGlobals.getContentResolver(),
                    MI_PROTECT_RISK_APP_DOWNLOAD_WARN,
                    true
                )
            } catch (e: Exception) {
                e.printStackTrace()
                Log.w(TAG, e.toString())
                true
            }

        /**
         * Returns false without reading settings when the installer is too old; otherwise the
         * switch defaults to false when unset or unreadable.
         */
        fun isSafeModelEnable(): Boolean =
            if (!isPISupportRiskAppWarn()) {
                false
            } else try {
                ExtraSettings.Secure.getBoolean(AppGlobals.getContentResolver(), SAFE_MODE_ENABLE, false)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.w(TAG, e.toString())
                false
            }

        /**
         * Counts as elder only when the stored string equals "elder" exactly; an unset value falls
         * back to "normal", and other values or a read failure count as not elder. Unlike the two
         * checks above, this one does not look at the installer version.
         */
        fun isSecurityModeElderStyle(): Boolean {
            return try {
                SECURITY_MODE_STYLE_ELDER == ExtraSettings.Secure.getString(AppGlobals.getContentResolver(), SECURITY_MODE_STYLE, SECURITY_MODE_STYLE_NORMAL)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.w(TAG, e.toString())
                false
            }
        }

        /**
         * Trace: mode on with style "elder" gives TYPE_ELDER (2); mode on with any other style
         * gives TYPE_NORMAL (1); mode off or installer too old gives TYPE_DEFAULT_NO (0). The
         * style is read only when the mode is on.
         */
        fun getSafeModelType(): Int {
            return if (isSafeModelEnable()) {
                if (isSecurityModeElderStyle()) {
                    PISafeModeType.TYPE_ELDER
                } else PISafeModeType.TYPE_NORMAL
            } else {
                PISafeModeType.TYPE_DEFAULT_NO
            }
        }

        /**
         * Compares the installer's version code with the minimum above; any exception thrown by
         * the lookup yields false.
         */
        private fun isPISupportRiskAppWarn(): Boolean {
            return try {
                var versionCode = PkgUtils.getAppVersionCode(
                    AppGlobals.getContext(),
                    "com.miui.packageinstaller"
                )
                versionCode >= PACKAGE_INSTALLER_SUPPORT_SAFE_MODE_ELDER_STYLER
            } catch (e: Exception) {
                e.printStackTrace()
                Log.w(TAG, e.toString())
                false
            }
        }

        /**
         * Opens the security center page that turns on security mode in the normal style.
         */
        fun setSafeModelEnabled(context: Context) {
            val intent = Intent("android.intent.action.VIEW")
            intent.data = Uri.parse("security://security_mode/open?style=normal&showNotification=false")
            // NEW_TASK lets a non-Activity context start the page, and with CLEAR_TASK any
            // existing task of the target is cleared before it shows.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.w(TAG, e.toString())
            }
        }

        /**
         * Flags 0 requests no extra data. A null name returns null directly, and an unknown
         * package throws NameNotFoundException, which is caught and turned into null.
         */
        private fun getSourceInfo(callingPackage: String?): ApplicationInfo? {
            return try {
                if (callingPackage != null) {
                    AppGlobals.getPackageManager().getApplicationInfo(callingPackage, 0)
                } else null
            } catch (e: Exception) {
                e.printStackTrace()
                Log.w(TAG, e.toString())
                null
            }
        }
    }
}
