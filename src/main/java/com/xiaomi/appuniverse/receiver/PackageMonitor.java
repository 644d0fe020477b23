/*
 * Base receiver for package broadcasts: onReceive hands the intent to ThreadUtils.runInAsyncTask,
 * and onReceiveSync extracts the package name and calls one of three abstract hooks. The hooks are
 * package-private, so subclasses must be in this package.
 */
package com.xiaomi.appuniverse.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.xiaomi.appuniverse.business_core.downloadinstall.util.DownloadUtils;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.ThreadUtils;

/**
 * Dispatches package added, updated and removed broadcasts
 */
public abstract class PackageMonitor extends BroadcastReceiver {
    protected static final String TAG = "PackageMonitor";


    abstract void onPackageAdded(final String packageName);

    abstract void onPackageUpdateFinished(final String packageName);

    abstract void onPackageRemoved(final String packageName);

    private String getPackageName(Intent intent) {
        Uri uri = intent.getData();
        // For package:com.example.app this yields com.example.app; a missing data URI gives null,
        // and the broadcast is then dropped.
        return uri != null ? uri.getSchemeSpecificPart() : null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ThreadUtils.runInAsyncTask(() -> onReceiveSync(intent));
    }

    protected void onReceiveSync(Intent intent) {
        final String action = intent.getAction();
        final String packageName = getPackageName(intent);
        DownloadUtils.Logger.i(TAG, "onReceive: %s, pkg: %s", action, packageName);
        if (packageName == null) {
            return;
        }

        final boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // During an update the system sends REMOVED and then ADDED, both with EXTRA_REPLACING
            // true, so the ADDED half becomes onPackageUpdateFinished and the REMOVED half is
            // skipped below.
            if (isReplacing) {
                onPackageUpdateFinished(packageName);
            } else {
                onPackageAdded(packageName);
            }

            Client.resetUseSelfDownload(packageName);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !isReplacing) {
            onPackageRemoved(packageName);
        }
    }
}
