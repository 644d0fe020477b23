package com.xiaomi.appuniverse.business_core.downloadinstall;

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.model.DesktopProgressAppInfo;
import com.xiaomi.appuniverse.util.Client;

/**
 * Shows download progress on the launcher's app icons. On MIUI the launcher takes it from
 * DesktopProgressManagerMiui; elsewhere DesktopProgresssManagerStub drops it.
 */
public abstract class DesktopProgressManager {

    // Intent extra keys of the progress broadcasts; DesktopProgressManagerMiui.init picks the set
    // that the launcher reads.
    public static String EXTRA_UPDATE_PROGRESS_KEY =
            "android.intent.extra.update_application_progress_package_name";
    public static String EXTRA_UPDATE_APPLICATION_PROGRESS_TITLE =
            "android.intent.extra.update_application_progress_title";
    public static String EXTRA_UPDATE_APPLICATION_PROGRESS_ICON_URI =
            "android.intent.extra.update_application_progress_icon_uri";
    public static String EXTRA_UPDATE_PROGRESS_STATUS =
            "android.intent.extra.update_application_progress_status";
    public static String EXTRA_UPDATE_PROGRESS_CHECK_CODE =
            "android.intent.extra.update_application_progress_check";
    // Sent only in the shared-memory mode: the titles of the progress states, and where the
    // launcher puts the icon of an app being installed.
    public static final String EXTRA_UPDATE_PROGRESS_STATUS_TITLE_MAP =
            "android.intent.extra.update_progress_status_title_map";
    public static final String EXTRA_INIT_APP_POSITION =
            "android.intent.extra.init_app_position";

    private static volatile DesktopProgressManager sInstance;

    protected DesktopProgressManager() {
    }

    public static DesktopProgressManager getManager() {
        if (sInstance == null) {
            synchronized (DesktopProgressManager.class) {
                if (sInstance == null) {
                    sInstance = Client.isMiui() ? new DesktopProgressManagerMiui() : new DesktopProgresssManagerStub();
                }
            }
        }
        return sInstance;
    }

    public abstract DesktopProgressAppInfo findOrCreate(String appId);

    public abstract void notifyChange(DesktopProgressAppInfo appInfo);

    public abstract void queryDownloadProgress(String[] packageNames, long checkCode);

    public abstract void remove(String appId);

    public abstract void removeByPkgName(String pkgName);

    public abstract void sendDownloadProgressBroadCast(DesktopProgressAppInfo info);

    public abstract void startDesktopProgress(DownloadInstallInfo refInfo);

    public abstract void updateDesktopProgress(DownloadInstallInfo refInfo);
}
