/*
 * Holds the settings for one package install request, shared by the install parameter subclasses.
 * The self-referencing type parameter lets each setter return the concrete subclass, so calls can
 * be chained without casts at the call site. useSessionInstall chooses the install path from the
 * SDK level and where the package file lives. getInstaller falls back to this app's own package
 * name when none was set.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.install;

import android.content.pm.IPackageInstallObserver;
import android.net.Uri;
import android.os.Build;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.TextUtils;

public abstract class InstallParams<T extends InstallParams<T>> {
    /**
     * Marks that no target user was chosen; targetUserId keeps this value until setTargetUserId is
     * called.
     */
    private static final int UID_UNDEFINED = -1;

    protected boolean isSelfUpdate;

    protected IPackageInstallObserver observer;

    protected int targetUserId = UID_UNDEFINED;

    protected String installer;
    protected String pkgName;

    /**
     * Since && binds tighter than ||, this is true on O and above for any uri, true on N up to
     * below O only for an internal path, and false below N; for example SDK 25 with a path
     * FileUtils does not see as internal gives false.
     */
    public static boolean useSessionInstall(Uri uri) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && FileUtils.isInternalPath(uri.getPath());
    }

    public String getInstaller() {
        // A null or empty installer falls back to this app's package name, so callers always get a
        // name from here.
        return !TextUtils.isEmpty(installer) ? installer : AppGlobals.getPkgName();
    }

    public IPackageInstallObserver getObserver() {
        return observer;
    }

    public String getPkgName() {
        return pkgName;
    }

    public int getTargetUserId() {
        return targetUserId;
    }

    public boolean isSelfUpdate() {
        return isSelfUpdate;
    }

    public T setInstaller(String installer) {
        this.installer = installer;
        // The unchecked cast holds only while each subclass passes itself as T, as LegacyParams
        // does with InstallParams<LegacyParams>.
        return (T) this;
    }

    public T setObserver(IPackageInstallObserver observer) {
        this.observer = observer;
        return (T) this;
    }

    public T setPkgName(String pkgName) {
        this.pkgName = pkgName;
        return (T) this;
    }

    public T setSelfUpdate(boolean isSelfUpdate) {
        this.isSelfUpdate = isSelfUpdate;
        return (T) this;
    }

    public T setTargetUserId(int targetUserId) {
        this.targetUserId = targetUserId;
        return (T) this;
    }

}
