/*
 * Receives the broadcast results of session installs and routes them by intent action. For the
 * install-finished action it uses the legacy status extra when present, otherwise derives a
 * legacy-style code from the PackageInstaller status, then on a background task informs
 * self-update handling and SessionInstaller. For the direct-install action it forwards the legacy
 * code to a ResultReceiver carried in the intent, wrapped in a MarketInstallObserver. Other
 * actions are only logged.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.install;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.market.pm.api.MarketInstallObserver;
import com.xiaomi.appuniverse.business_core.downloadinstall.util.DownloadUtils;
import com.xiaomi.appuniverse.business_core.update.self.SelfUpdateService;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

public class SessionInstallReceiver extends BroadcastReceiver {
    private static final String TAG = "SessionInstallReceiver";

    public static final String ACTION_INSTALL_FINISHED = "com.xiaomi.appuniverse.action.INSTALL_FINISHED";

    public static final String ACTION_APK_INSTALL_DIRECT = "com.xiaomi.appuniverse.action.APK_INSTALL_DIRECTLY";

    public static final String EXTRA_MARKET_INSTALLER_RECEIVER = "com.xiaomi.appuniverse.extra.MARKET_INSTALLER_RECEIVER";

    private static final String EXTRA_LEGACY_STATUS = "android.content.pm.extra.LEGACY_STATUS";
    /**
     * Code used when neither the legacy extra nor a known session status supplies one.
     */
    private static final int STATUS_UNKNOWN = -10000;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onReceive(Context context, final Intent intent) {
        if (MarketUtils.DEBUG) {
            // Debug-only dump of every extra as key: value lines.
            StringBuilder sb = new StringBuilder();
            Bundle bundle = intent.getExtras();
            for (String key : bundle.keySet()) {
                sb.append(key).append(": ").append(bundle.get(key)).append("\n");
            }
            DownloadUtils.Logger.i(TAG, "onReceive: " + intent.getAction() + "\n" + sb.toString());
        }

        String pkgName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
        DownloadUtils.Logger.i(TAG, "onReceive: %s, pkg: %s", intent.getAction(), pkgName);

        // Falls back to a plain packageName extra when the platform package-name extra is null or
        // empty.
        if (TextUtils.isEmpty(pkgName)) {
            pkgName = intent.getStringExtra("packageName");
        }
        // A missing status extra counts as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (status != PackageInstaller.STATUS_SUCCESS) {
            DownloadUtils.Logger.i(TAG, "install %s failed with [status=%d,message=%s]",
                    pkgName, status, message);
        }
        // Actions other than these two stop after logging.
        if (ACTION_INSTALL_FINISHED.equals(intent.getAction())) {
            handleSessionInstallByNormal(intent, pkgName, status, message);
        } else if (ACTION_APK_INSTALL_DIRECT.equals(intent.getAction())) {
            handleSessionInstallByMarketInstallerService(intent, pkgName, message);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleSessionInstallByNormal(Intent intent, String pkgName, int status, String statusMessage) {
        int code;
        // The legacy status extra wins when present; with the extra present but its value
        // unreadable as an int, the default applies.
        if (intent.hasExtra(EXTRA_LEGACY_STATUS)) {
            code = intent.getIntExtra(EXTRA_LEGACY_STATUS, STATUS_UNKNOWN);
        } else {
            DownloadUtils.Logger.i(TAG, "LEGACY_STATUS not exist");
            // derive a legacy install code from the session status
            switch (status) {
                case PackageInstaller.STATUS_SUCCESS:
                    code = 1;
                    break;
                // For example STATUS_FAILURE_CONFLICT gives -7, and STATUS_FAILURE or
                // STATUS_FAILURE_ABORTED falls to the default, STATUS_UNKNOWN.
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                    code = -22;
                    break;
                case PackageInstaller.STATUS_FAILURE_INVALID:
                    code = -108;
                    break;
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                    code = -7;
                    break;
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    code = -4;
                    break;
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                    code = -7;
                    break;
                default:
                    code = STATUS_UNKNOWN;
            }
        }

        // Without a package name nothing is reported, not even the self-update finish.
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }

        // Off the receiver's thread; code is assigned exactly once on each path, which makes it
        // effectively final and so usable inside the lambda.
        ThreadUtils.runInAsyncTask(() -> {
            // Only intents flagged selfUpdate report to SelfUpdateService, and they are still
            // passed to SessionInstaller below.
            if (intent.getBooleanExtra("selfUpdate", false)) {
                SelfUpdateService.handleSelfUpdateFinish(code);
            }
            // The result notification is skipped when DEBUG_MARKET_FROZEN is set.
            if (!MarketUtils.DEBUG_MARKET_FROZEN) {
                SessionInstaller.notifyResult(pkgName, code, statusMessage);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleSessionInstallByMarketInstallerService(Intent intent, String pkgName, String statusMessage) {
        // Without a receiver extra the broadcast is dropped without logging.
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_MARKET_INSTALLER_RECEIVER);
        if (receiver != null) {
            MarketInstallObserver.ResultReceiverObserver observer = new MarketInstallObserver.ResultReceiverObserver(receiver);
            // No status mapping here: a missing legacy extra is forwarded as STATUS_UNKNOWN.
            int code = intent.getIntExtra(EXTRA_LEGACY_STATUS, STATUS_UNKNOWN);
            observer.packageInstalled(pkgName, code);
            DownloadUtils.Logger.i(TAG, "session install by market installer service, legacy code %d, package name %s, status message %s",
                    code, pkgName, statusMessage);
        }
    }
}
