/*
 * Sends broadcasts to other apps about events here: a CTA being called, a mini card's app being
 * opened, or a card being closed. setPackage limits each intent to one receiving package. The CTA
 * and card-closed senders skip an empty target or this app's own package; the open-app sender has
 * no such check.
 */
package com.xiaomi.appuniverse.model;

import android.content.Intent;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.ui.InstallChecker;
import com.xiaomi.appuniverse.util.TextUtils;

public class BroadcastSender {
    public static final String ACTION_OPEN_APP = "com.xiaomi.appuniverse.OPEN_APP";
    public static final String ACTION_CTA_CALLED = "com.xiaomi.appuniverse.CTA_CALLED";
    public static final String ACTION_CLOSE_CARD = "com.xiaomi.appuniverse.CLOSE_CARD";
    public static final String ACTION_CLICK_CTA_BUTTON
            = "com.xiaomi.appuniverse.CLICK_CTA_BUTTON";
    public static final String ACTION_APP_STATUES_CHANGED
            = "com.xiaomi.appuniverse.APP_STATUS_CHANGED";

    private BroadcastSender() {

    }

    public static void sendWhenCTACalled(String pkgName) {
        // Avoid sending to self or sending to an empty package
        if (TextUtils.isEmpty(pkgName)
                || (TextUtils.equals(pkgName, AppGlobals.getPkgName()))) {
            return;
        }
        Intent intent = new Intent(ACTION_CTA_CALLED);
        intent.setPackage(pkgName);
        AppGlobals.getContext().sendBroadcast(intent);
    }

    public static class MiniCard {
        /**
         * Sends the open result, app id, package and card type to sourcePkg without checking
         * whether that target is empty or this app itself.
         */
        public static void sendWhenAppOpened(boolean success, String appId, String pkgName,
                                             String sourcePkg, String minicardType) {
            Intent intent = new Intent(BroadcastSender.ACTION_OPEN_APP);
            intent.setPackage(sourcePkg);
            intent.putExtra("appId", appId);
            intent.putExtra("packageName", pkgName);
            intent.putExtra("minicardType", minicardType);
            intent.putExtra("openAppResult", success);
            AppGlobals.getContext().sendBroadcast(intent);
        }

        public static void sendWhenCardClosed(String pkgName, String appId,
                                              String sourcePkg, String minicardType) {
            // Avoid sending to self or sending to an empty package
            if (TextUtils.isEmpty(sourcePkg)
                    || TextUtils.equals(sourcePkg, AppGlobals.getPkgName())) {
                return;
            }
            Intent intent = new Intent(ACTION_CLOSE_CARD);
            intent.setPackage(sourcePkg);
            // The package and appId extras are added only when non-empty, so receivers must treat
            // each as optional. The card type is always added, even when null.
            if (!TextUtils.isEmpty(pkgName)) {
                intent.putExtra("packageName", pkgName);
            }
            if (!TextUtils.isEmpty(appId)) {
                intent.putExtra("appId", appId);
            }
            intent.putExtra("minicardType", minicardType);

            // send status of app
            AppInfo app = TextUtils.isEmpty(appId)
                    ? AppInfo.getByPackageName(pkgName, false) : AppInfo.getFromMemory(appId);
            if (app != null) {
                intent.putExtra("isDownloadingOrInstalling",
                        InstallChecker.isDownloadingOrInstalling(app));
            }

            AppGlobals.getContext().sendBroadcast(intent);
        }
    }
}
