/*
 * Wraps the platform package manager for installing, uninstalling and querying packages, and
 * builds the VIEW intent that hands an APK to the system installer. get returns a shared instance
 * for the calling user. getAsUser returns a subclass that replaces each query, delete and install
 * call with its as-user form for another user id. installPackage takes the session path for
 * SessionParams and the legacy PackageManagerCompat path otherwise; the legacy path reports a
 * failed or thrown install to the params' observer through packageInstalled.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.InstallParams;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.LegacyParams;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.PackageInstallObserver;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.SessionInstaller;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.SessionParams;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil;
import com.xiaomi.appuniverse.common.compat.ContextCompat;
import com.xiaomi.appuniverse.common.compat.PackageManagerCompat;
import com.xiaomi.appuniverse.common.compat.UserHandleCompat;
import com.xiaomi.appuniverse.data.WakeLockManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.provider.LazyFileProvider;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PkgUtils;

import java.io.File;

public class MarketPackageManager {

    private static final String TAG = "MarketPackageManager";
    /**
     * Shared instance returned by get, and by getAsUser for the current user or a negative user
     * id.
     */
    private static MarketPackageManager sDefault = new MarketPackageManager();
    private PackageManager pm = AppGlobals.getPackageManager();

    /**
     * Returns null for a null or missing file, or when building the uri throws. From API 24 it
     * returns a content uri from the app's file provider authority; earlier releases get a plain
     * file uri.
     */
    private static Uri getApkUri(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return LazyFileProvider.getUriForFile(AppGlobals.getContext(), "com.xiaomi.appuniverse.fileprovider", file);
            }
            return Uri.fromFile(file);
        } catch (Exception e) {
            Log.w(TAG, "get apk uri error " + e.getLocalizedMessage());
            return null;
        }
    }

    public static MarketPackageManager get() {
        return sDefault;
    }

    /**
     * A negative id or the current user's id yields the shared default; any other id gets a new
     * PackageManagerAsUser on each call.
     */
    public static MarketPackageManager getAsUser(int userId) {
        if (userId < 0 || userId == ContextCompat.getUserId()) {
            return sDefault;
        }
        return new PackageManagerAsUser(userId);
    }

    public static MarketPackageManager getForXSpace() {
        return getAsUser(UserHandleCompat.getXSpaceUserId());
    }

    /**
     * Works only with LegacyParams, since other params fail the cast. installFlags starts at 17,
     * the code sent when the install returns false without throwing, and getInstallCommitFailCode
     * replaces it when the install throws.
     */
    private void legacyInstallPackage(InstallParams params) {
        int installFlags = 17;
        boolean result = false;
        String installResult = null;

        // make the apk readable for the package manager
        String path = ((LegacyParams) params).getUri().getPath();
        // Only internal paths are changed; mode 0444 grants read access to owner, group and
        // others.
        if (FileUtils.isInternalPath(path)) {
            FileUtils.chmod(path, 0444);
        }

        try {
            // The wake lock is keyed by package name and released in finally, so a throwing
            // install does not leave it held.
            WakeLockManager.acquire(params.getPkgName(), 5 * 60 * 1000);
            result = installByPackageManager(params);
        } catch (Exception e) {
            installResult = "legacy install error with exception=" + e.getLocalizedMessage();
            Log.e(TAG, installResult);
            installFlags = getInstallCommitFailCode(e);
            OneTrackRequestUtil.trackInstallCommitFailEvent(e, params.getPkgName(), "legacy");
        } finally {
            WakeLockManager.release(params.getPkgName());
        }
        // The observer is notified here only on failure; when nothing was thrown, the message
        // stays null.
        if (params.getObserver() != null && !result) {
            packageInstalled(params.getObserver(), params.getPkgName(), installFlags, installResult);
        }
    }

    public boolean canInstallOrUpdate(AppInfo app) {
        return app.canInstallOrUpdate();
    }

    /**
     * For SessionParams the path of the first session split is used, so an empty split list
     * throws; other params are cast to LegacyParams.
     */
    public final Intent createInstallByPIIntent(InstallParams params) {
        String path;
        if (params instanceof SessionParams) {
            path = ((SessionParams.SessionSplit) ((SessionParams) params).getSessionSplits().get(0)).sessionPath;
        } else {
            path = ((LegacyParams) params).getUri().getPath();
        }
        return createInstallByPIIntent(path);
    }

    public void deletePackage(String pkgName, IPackageDeleteObserver.Stub observer, int flags) {
        PackageManagerCompat.deletePackage(pkgName, observer, flags);
    }

    /**
     * Maps a commit exception to a result code. A message containing "Failed to allocate" gives
     * 11; anything else, including a null message, gives 17.
     */
    public int getInstallCommitFailCode(Exception e) {
        if (e.getMessage() != null && e.getMessage().contains("Failed to allocate")) {
            return 11;
        }
        return 17;
    }

    public PackageInfo getPackageInfo(String pkgName, int flags) {
        return PkgUtils.getPackageInfo(pkgName, flags);
    }

    @TargetApi(21)
    public PackageInstaller getPackageInstaller() {
        return getPackageInstaller(AppGlobals.getPkgName());
    }

    @TargetApi(21)
    public PackageInstaller.SessionInfo getSessionInfo(int sessionId) {
        return getPackageInstaller().getSessionInfo(sessionId);
    }

    public String getSignature(String packageName) {
        return PkgUtils.getSignature(packageName);
    }

    protected boolean installByPackageManager(InstallParams params) {
        // When DEBUG_MARKET_FROZEN is set, the platform call gets no observer;
        // legacyInstallPackage still notifies the params' observer if this returns false.
        IPackageInstallObserver observer = !MarketUtils.DEBUG_MARKET_FROZEN ? params.getObserver() : null;
        return PackageManagerCompat.installPackageByPackageManager(((LegacyParams) params).getUri(), observer, params.getInstaller());
    }


    @TargetApi(21)
    protected boolean installBySession(InstallParams params) {
        return SessionInstaller.install(params, getPackageInstaller());
    }

    /**
     * Passes the compat result through, except that 1 becomes -1.
     */
    public int installExistingPackage(String pkgName) {
        int result = PackageManagerCompat.installExistingPackage(pkgName);
        return result == 1 ? -1 : result;
    }

    /**
     * Dispatches on the runtime type of params. Subclasses change behavior by overriding
     * installBySession or installByPackageManager, since this method is final.
     */
    public final void installPackage(InstallParams params) {
        if (params instanceof SessionParams) {
            installBySession(params);
        } else {
            legacyInstallPackage(params);
        }
    }

    /**
     * An observer of type PackageInstallObserver also receives the message; others get only the
     * name and code. Any exception, including the one a null observer causes, is logged and
     * swallowed.
     */
    public void packageInstalled(IPackageInstallObserver observer, String packageName, int resultCode, String msg) {
        try {
            if (observer instanceof PackageInstallObserver) {
                ((PackageInstallObserver) observer).packageInstalled(packageName, resultCode, msg);
            } else {
                observer.packageInstalled(packageName, resultCode);
            }
        } catch (Exception e) {
            Log.e(TAG, "call packageInstalled error with exception=" + e.getLocalizedMessage());
        }
    }

    public boolean canInstallOrUpdate(AppInfo app, boolean isSilent) {
        return app.canInstallOrUpdate(isSilent);
    }

    @TargetApi(21)
    public PackageInstaller getPackageInstaller(String installerPackageName) {
        return this.pm.getPackageInstaller();
    }

    /**
     * Returns null for a null path or when getApkUri gives no uri; otherwise it returns a VIEW
     * intent with the APK mime type.
     */
    public final Intent createInstallByPIIntent(String filePath) {
        if (filePath == null) {
            return null;
        }
        Uri uri = getApkUri(new File(filePath));
        if (uri == null) {
            return null;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The read grant is added only on API 24+, where the uri comes from the file
            // provider.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");

        return intent;
    }

    /**
     * Variant for another user id; each override routes its call to the as-user form of the compat
     * or util helper.
     */
    private static class PackageManagerAsUser extends MarketPackageManager {
        private int userId;

        public PackageManagerAsUser(int userId) {
            super();
            this.userId = userId;
        }

        /**
         * True when the package is absent for this user or installed with a lower versionCode. For
         * example, installed 100 against 101 gives true, and equal codes give false. It does not
         * consult AppInfo.canInstallOrUpdate.
         */
        public boolean canInstallOrUpdate(AppInfo app) {
            PackageInfo info = getPackageInfo(app.packageName, 0);
            return info == null || info.versionCode < app.versionCode;
        }

        public void deletePackage(String pkgName, IPackageDeleteObserver.Stub observer, int flags) {
            PackageManagerCompat.deletePackageAsUser(pkgName, observer, this.userId, flags);
        }

        public PackageInfo getPackageInfo(String pkgName, int flags) {
            return PkgUtils.getPackageInfoAsUser(pkgName, flags, this.userId);
        }

        public PackageInstaller getPackageInstaller(String installerPackageName) {
            return PackageManagerCompat.getPackageInstallerAsUser(installerPackageName, this.userId);
        }

        public String getSignature(String packageName) {
            return PkgUtils.getSignatureAsUser(packageName, this.userId);
        }

        /**
         * Installs by file path for the user id carried in params.
         */
        public boolean installByPackageManager(InstallParams params) {
            return PackageManagerCompat.installPackageAsUserByPackageManager(((LegacyParams) params).getUri().getPath(), params.getObserver(), params.getInstaller(), params.getTargetUserId());
        }

        @Override
        public boolean installBySession(InstallParams params) {
            // Uses the package installer for the params' installer name under this user.
            return SessionInstaller.install(params, getPackageInstaller(params.getInstaller()));
        }

        public int installExistingPackage(String pkgName) {
            int result = PackageManagerCompat.installExistingPackageAsUser(pkgName, this.userId);
            return result == 1 ? -1 : result;
        }
    }
}
