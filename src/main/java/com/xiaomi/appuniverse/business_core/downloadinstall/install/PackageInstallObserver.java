/*
 * Receives the result of a package install through the platform's install observer binder callback
 * and turns its return code into an install outcome reported to InstallManager. One observer per
 * DownloadInstallInfo is cached in a static map, and get hands out the cached one or, when asked,
 * a fresh one. Each observer acts on its first result only. A success is checked against the
 * expected signature and undone if it differs; any other code is mapped to a result value in a
 * switch, and every path that gets past the duplicate check ends with installProcessFinish.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.install;

import android.content.pm.IPackageInstallObserver;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants;
import com.xiaomi.appuniverse.business_core.downloadinstall.MarketPackageManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.util.DownloadUtils;
import com.xiaomi.appuniverse.common.compat.PackageManagerCompat;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.data.WakeLockManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.ui.SignatureCheckActivity;
import com.xiaomi.appuniverse.util.CollectionUtils;

import java.util.Map;

public class PackageInstallObserver extends IPackageInstallObserver.Stub {
    private static final String TAG = "PackageInstallObserver";
    /**
     * Keyed by DownloadInstallInfo, so lookups follow its equals and hashCode; entries are only
     * added or replaced in this class.
     */
    private static Map<DownloadInstallInfo, PackageInstallObserver> sCache = CollectionUtils.newConconrrentHashMap();
    private DownloadInstallInfo mInfo;
    /**
     * Set on the first result so repeat callbacks for the same observer return early;
     * packageInstalled is synchronized, so the check and set cannot interleave between threads.
     */
    private volatile boolean mIsNotified;

    private PackageInstallObserver(DownloadInstallInfo info) {
        mInfo = info;
    }

    private void addOneTrackParamsWhenInstallFail(String message) {
        // Stores the failure text under the error_message key in the reference info; on a
        // non-success status this may be whatever message the caller passed, including null.
        mInfo.getRefInfo().addLocalOneTrackParams("error_message", message);
    }

    /**
     * Outcome for the signature or conflict codes: a system app completes with 14, an auto
     * download completes with 7, and anything else resets the session, marks the info for manual
     * install and shows the incompatible-app dialog without calling installComplete.
     */
    private void dealWithSignatureInconsistent(InstallManager manager, String pkgName, int status) {
        if (LocalAppManager.getManager().isSystemApp(pkgName)) {
            manager.installComplete(mInfo, status, 14);
        } else {
            if (mInfo.isAutoDownload()) {
                manager.installComplete(mInfo, status, 7);
            } else {
                mInfo.resetSessionState();
                mInfo.setNeedInstallManually(true);
                SignatureCheckActivity.showAppIncompatibleDialog(AppGlobals.getContext(), mInfo.appId);
            }
        }
    }

    /**
     * Static and synchronized so two threads cannot both create an observer for the same info;
     * clean swaps in a new observer whose notified flag is clear, so the next result is acted on.
     */
    public static synchronized PackageInstallObserver get(
            DownloadInstallInfo info, boolean clean) {
        PackageInstallObserver observer = sCache.get(info);
        if (observer == null || clean) {
            observer = new PackageInstallObserver(info);
            sCache.put(info, observer);
        }
        return observer;
    }

    @Override
    public synchronized void packageInstalled(final String pkgName, final int status) {
        // The binder callback carries no message, so null is passed as the status message.
        packageInstalled(pkgName, status, null);
    }

    public synchronized void packageInstalled(final String pkgName, final int status,
                                              String statusMessage) {
        if (mIsNotified) return;
        mIsNotified = true;
        DownloadUtils.Logger.i(TAG, "install %s with returnCode=%d", pkgName, status);
        // The wake lock for the package is released before any outcome is reported, whatever the
        // status.
        WakeLockManager.release(pkgName);

        final InstallManager manager = InstallManager.getManager();
        // Status 1 is a success, but the installed package must still carry the expected signature
        // from AppInfo.
        if (status == 1) {
            MarketPackageManager packageManager = MarketPackageManager.getAsUser(mInfo.getTargetUserId());
            String realSignature = packageManager.getSignature(pkgName);
            String expectSignature = AppInfo.get(mInfo.appId).signature;
            // A substring test: the installed signature string must contain the expected one.
            if (!realSignature.contains(expectSignature)) {
                // On mismatch the package is removed, result 21 is reported through the
                // two-argument installComplete, and the method finishes early so the switch below
                // never sees this success.
                PackageManagerCompat.deletePackage(pkgName, null, 0);
                String message = String.format("install %s failed as the package was replaced, signature inconsistent: [%s, %s]",
                        pkgName, realSignature, expectSignature);
                addOneTrackParamsWhenInstallFail(message);
                manager.installComplete(mInfo, 21);
                DownloadUtils.Logger.w(TAG, message);
                manager.installProcessFinish();
                return;
            }
        } else {
            // Every non-success status records its message before the code is mapped below.
            addOneTrackParamsWhenInstallFail(statusMessage);
        }

        // map the legacy install return code to a download result
        switch (status) {
            case 1:
                manager.installComplete(mInfo, status,
                        -1);
                break;
            case -4: {
                manager.installComplete(mInfo, status,
                        11);
                break;
            }
            // Both codes go to the signature handling, which may leave the install for the user
            // instead of completing it.
            case -7:
            case -104: {
                dealWithSignatureInconsistent(manager, pkgName, status);
                break;
            }
            // These six codes all map to result 6.
            case -109:
            case -108:
            case -107:
            case -103:
            case -102:
            case -101: {
                manager.installComplete(mInfo, status,
                        6);
                break;
            }
            case -22:
            case -21: {
                manager.installComplete(mInfo, status,
                        8);
                break;
            }
            case -20:
            case -19:
            case -18: {
                manager.installComplete(mInfo, status,
                        10);
                break;
            }
            case -9: {
                manager.installComplete(mInfo, status,
                        9);
                break;
            }
            case -28: {
                manager.installComplete(mInfo, status,
                        20);
                break;
            }
            // The info is first set back to DOWNLOAD_SUCCESS, then completed with 17.
            case 17: {
                mInfo.updateStatus(DownloadConstants.DownloadInstallStatus.DOWNLOAD_SUCCESS);
                manager.installComplete(mInfo, status, 17);
                break;
            }
            default: {
                // Positive codes not matched above pass through unchanged, for example 5 gives 5;
                // zero or negative ones become 13, for example -3 gives 13.
                if (status > 0) {
                    manager.installComplete(mInfo, status,
                            status);
                } else {
                    manager.installComplete(mInfo, status,
                            13);
                }
            }
        }
        // Reached after every switch branch, including the manual-install branch that reports no
        // completion.
        manager.installProcessFinish();
    }
}
