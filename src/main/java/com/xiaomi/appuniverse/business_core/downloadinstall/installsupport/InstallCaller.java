/*
 * Describes the app that asked for an install, identified only by the package name it claims. Its
 * PackageInfo and signature are looked up on first use and then kept. checkUid lets the service
 * confirm that the binder caller's uid owns that package.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.util.PkgUtils;

public class InstallCaller
{
    private final String mPackageName;
    private PackageInfo mPackageInfo;
    private String mSignature;

    public InstallCaller(String pkgName)
    {
        this.mPackageName = pkgName;
    }

    /**
     * Returns false when the package is not found; when applicationInfo is missing, the uid is
     * compared against -1 instead.
     */
    public boolean checkUid(int uid) {
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo == null) {
            return false;
        }
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        return uid == (applicationInfo != null ? applicationInfo.uid : -1);
    }

    PackageInfo getPackageInfo()
    {
        // Only a non-null result is kept, so a failed lookup is tried again on the next call, and
        // an empty name never triggers a lookup.
        if (this.mPackageInfo == null && !TextUtils.isEmpty(this.mPackageName)) {
            // GET_ACTIVITIES | GET_SIGNATURES
            this.mPackageInfo = PkgUtils.getPackageInfo(this.mPackageName, 65);
        }
        return this.mPackageInfo;
    }

    public String getPackageName()
    {
        return this.mPackageName;
    }

    public String getSignature()
    {
        PackageInfo packageInfo;
        // Uses the same caching as getPackageInfo: the value stays null and is retried while the
        // package info is unavailable.
        if (this.mSignature == null && (packageInfo = getPackageInfo()) != null) {
            this.mSignature = PkgUtils.loadPkgSignature(packageInfo);
        }
        return this.mSignature;
    }

    public boolean isSystemApp()
    {
        return LocalAppManager.getManager().isSystemApp(this.mPackageName);
    }

    @Override
    public String toString()
    {
        return "InstallCaller{mPackageName='" + this.getPackageName() + "', mSignature='" + this.getSignature() + "'}";
    }
}
