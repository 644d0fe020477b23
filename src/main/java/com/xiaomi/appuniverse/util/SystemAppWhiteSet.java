package com.xiaomi.appuniverse.util;

import android.text.TextUtils;

import com.xiaomi.appuniverse.model.LocalAppInfo;

/**
 * Apps trusted like system apps although the system doesn't flag them as such: those signed with
 * the platform's own key (e.g. preinstalled apps that live on the data partition).
 */
public class SystemAppWhiteSet {
    private static final String PLATFORM_PACKAGE = "android";

    public static boolean contains(LocalAppInfo app) {
        if (app == null || TextUtils.isEmpty(app.packageName)) {
            return false;
        }
        String platformSignature = PkgUtils.getSignature(PLATFORM_PACKAGE);
        return !TextUtils.isEmpty(platformSignature)
                && TextUtils.equals(platformSignature, PkgUtils.getSignature(app.packageName));
    }
}
