/*
 * Decides whether an app may be downloaded automatically for an external caller, starts it if so,
 * and returns one of the Result codes. install runs its checks in a fixed order: missing app info,
 * caller permission, a download already under way, then nothing newer to install. Each rejection
 * after the first sends a DownloadInstallResult with its own negative code. trackDownloadResult
 * reports the final code together with the shared analytic params.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.autodownload;

import com.xiaomi.appuniverse.business_core.downloadinstall.data.BaseDownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.data.DownloadAuthManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.DownloadInstallResult;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.InstallChecker;
import com.xiaomi.appuniverse.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AutoDownloadInstaller {
    private static final String TAG = "AutoInstaller";

    /**
     * Result codes returned by install and getAutoDownloadResult and reported through
     * trackDownloadResult.
     */
    public static final int AUTO_DOWNLOAD_SUCCESS = 0;
    public static final int AUTO_DOWNLOAD_EMPTY_APP_INFO = 1;
    public static final int AUTO_DOWNLOAD_PERMISSION_DENIED = 2;
    public static final int AUTO_DOWNLOAD_IN_PROGRESS = 3;
    public static final int AUTO_DOWNLOAD_UP_TO_DATE = 4;
    public static final int AUTO_DOWNLOAD_USER_CANCELED = 5;
    public static final int AUTO_DOWNLOAD_NOT_AUTO = 6;
    public static final int AUTO_DOWNLOAD_FAILED_OTHER = 7;
    public static final int AUTO_DOWNLOAD_DOWNLOADING = 8;
    public static final int AUTO_DOWNLOAD_PAUSED = 9;
    public static final int AUTO_DOWNLOAD_INSTALLING = 10;

    /**
     * Source-only marker for ints that are meant to hold one of the codes above.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Result {
    }

    private String ref;
    private AnalyticParams params;

    public AutoDownloadInstaller(String ref, AnalyticParams analyticParams) {
        this.ref = ref;
        this.params = analyticParams;
    }

    /**
     * Writes into the same AnalyticParams object passed to the constructor, so the extra shows up
     * in the next tracked result.
     */
    public void addExt(String key, String value) {
        params.addExt(key, value);
    }

    public int install(RefInfo refInfo, AppInfo appInfo, int authCode) {
        String senderPackage = refInfo.getExtraParam("senderPackageName");
        String cpPackage = refInfo.getExtraParam("callerPackage");
        // Checked before anything else because the result reports below need appId and
        // packageName; this case sends no report.
        if (appInfo == null) {
            Log.e(TAG, "app arrange failed, empty app info: " + authCode);
            return AUTO_DOWNLOAD_EMPTY_APP_INFO;
        }
        String clientId = refInfo.getExtraParam("appClientId");
        // A non-null client id takes precedence over the caller package for the permission check;
        // only a null id falls back.
        String pkgNameForPermissionCheck = clientId != null ? clientId : cpPackage;
        boolean allowed = DownloadAuthManager.getManager().allowDownload(
                pkgNameForPermissionCheck, authCode);
        if (!allowed) {
            // Permission denial is reported with code -4.
            DownloadInstallResult.create(appInfo.appId, appInfo.packageName,
                    senderPackage, -4).setFeedbackParams(refInfo.getFeedbackExtras()).send();
            Log.e(TAG, "app arrange failed, permission denied! auth code: " + authCode);
            return AUTO_DOWNLOAD_PERMISSION_DENIED;
        } else if (InstallChecker.isDownloadingOrInstallingWithDepen(appInfo)) {
            // An in-progress download or install, dependencies included, is reported with code -1.
            DownloadInstallResult.create(appInfo.appId, appInfo.packageName, senderPackage, -1)
                    .setFeedbackParams(refInfo.getFeedbackExtras()).send();
            Log.e(TAG, "app arrange failed, app is downloading or installing!");
            BaseDownloadInstallInfo data = DownloadInstallInfo.get(appInfo.packageName);
            // When a download record exists, its pause and state values give a finer code than the
            // generic in-progress one.
            if (data != null) {
                return getAutoDownloadResult(data.pauseState, data.state);
            } else {
                return AUTO_DOWNLOAD_IN_PROGRESS;
            }
        } else if (!appInfo.canInstallOrUpdate()) {
            // Nothing newer to install is reported with code -5.
            DownloadInstallResult.create(appInfo.appId, appInfo.packageName, senderPackage, -5)
                    .setFeedbackParams(refInfo.getFeedbackExtras()).send();
            Log.e(TAG, "this device already installed the lasted version for " + appInfo.packageName);
            return AUTO_DOWNLOAD_UP_TO_DATE;
        } else {
            // The transmitted flag and tracking parameter mark everything that follows as an
            // automatic download.
            refInfo.addTransmitParam("auto_download", true);
            refInfo.addLocalOneTrackParams("message", "auto_download");
            Log.i(TAG, "app start to arrange: packageName: " + appInfo.packageName);
            // Any false return from the install checker collapses into FAILED_OTHER.
            return InstallChecker.checkAndInstall(appInfo, refInfo, null)
                    ? AUTO_DOWNLOAD_SUCCESS
                    : AUTO_DOWNLOAD_FAILED_OTHER;
        }
    }

    public void trackDownloadResult(int result) {
        // addExt returns the params object, which is passed straight in as the event payload.
        AnalyticsUtils.trackEvent("REQUEST", ref, params.addExt(
                "autoDownloadResult", Integer.valueOf(result)));
    }

    @Result
    public static int getAutoDownloadResult(int pauseReason, int downloadState) {
        if (pauseReason != 0) {
            return AutoDownloadInstaller.AUTO_DOWNLOAD_PAUSED;
        } else if (downloadState == -3) {
            return AutoDownloadInstaller.AUTO_DOWNLOAD_DOWNLOADING;
        }
        return AutoDownloadInstaller.AUTO_DOWNLOAD_INSTALLING;
    }
}
