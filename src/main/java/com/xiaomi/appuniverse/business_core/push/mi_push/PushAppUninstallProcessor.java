/*
 * Uninstalls the package named by the push's "packageName" extra through PackageManagerCompat and
 * logs a failure when the delete observer reports a non-success code.
 */
package com.xiaomi.appuniverse.business_core.push.mi_push;

import android.content.pm.IPackageDeleteObserver;
import android.os.RemoteException;

import com.xiaomi.appuniverse.business_core.push.mi_push.base.PushMessageProcessor;
import com.xiaomi.appuniverse.common.compat.PackageManagerCompat;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;

public class PushAppUninstallProcessor extends PushMessageProcessor {
    private static final String TAG = "PushAppUninstallProcess";

    @Override
    public void processMessage() {
        String pkgName = extras.get("packageName");
        // An empty name is only logged; execution continues into deletePackage with that value.
        if (TextUtils.isEmpty(pkgName)) {
            Log.w(TAG, "empty package name to uninstall");
        }

        // The outcome arrives through the observer instead of being returned, so processMessage
        // reports nothing to its caller.
        PackageManagerCompat.deletePackage(pkgName, new IPackageDeleteObserver.Stub() {
            @Override
            public void packageDeleted(String packageName, int returnCode) throws RemoteException {
                // 1 means the deletion succeeded
                if (returnCode != 1) {
                    Log.e(TAG, "failed to uninstall app " + pkgName + ", errorCode=" + returnCode);
                }
            }
        }, 0);
    }
}
