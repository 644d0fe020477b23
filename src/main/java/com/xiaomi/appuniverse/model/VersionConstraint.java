/*
 * Wraps a yes-or-no version condition behind isMatched, built either from an installed package's
 * version code or from minimum system build versions.
 */
package com.xiaomi.appuniverse.model;

import com.market.sdk.utils.VersionUtils;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.util.TextUtils;

import miui.os.Build;

public abstract class VersionConstraint {
    public abstract boolean isMatched();

    /**
     * The installed app is looked up once here, so isMatched reflects install state at creation.
     * With version 100 and an installed 100, it matches only when includeVersion is true; a
     * missing app never matches.
     */
    public static VersionConstraint ofPackage(final String packageName, final int version, final boolean includeVersion) {
        final LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(packageName, true);
        return new VersionConstraint() {
            @Override
            public boolean isMatched() {
                boolean matched = false;
                if (localAppInfo == null) {
                    return false;
                }
                if (includeVersion) {
                    if (localAppInfo.versionCode >= version) {
                        matched = true;
                    }
                    return matched;
                } else if (localAppInfo.versionCode > version) {
                    matched = true;
                }
                return matched;
            }
        };
    }

    /**
     * Checked on each call: a stable build with a stable constraint, or a development or alpha
     * build with a dev constraint, is compared against it; otherwise it returns true, as when the
     * relevant constraint is empty.
     */
    public static VersionConstraint of(final String stableConstraint, final String devConstraint) {
        return new VersionConstraint() {
            @Override
            public boolean isMatched() {
                if (Build.IS_STABLE_VERSION && !TextUtils.isEmpty(stableConstraint)) {
                    return VersionUtils.isStableVersionAtLeast(stableConstraint);
                }
                if ((Build.IS_DEVELOPMENT_VERSION || Build.IS_ALPHA_BUILD) && !TextUtils.isEmpty(devConstraint)) {
                    return VersionUtils.isDevVersionAtLeast(devConstraint);
                }
                return true;
            }
        };
    }
}
