/*
 * Holds the download or install progress of one app as shown on the home screen and reports
 * changes to DesktopProgressManager. update() translates a raw status, stores it with the progress
 * and notifies the manager only when something changed. checkOrDownloadIcon() returns a shared
 * icon URI when the icon file is already local; otherwise it starts a single load and, once the
 * file exists, sends a progress broadcast carrying the new URI.
 */
package com.xiaomi.appuniverse.model;

import android.content.Context;
import android.net.Uri;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.DesktopProgressManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants;
import com.xiaomi.appuniverse.common.image.Image;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.util.TextUtils;

public class DesktopProgressAppInfo {
    private static final String TAG = "DesktopProgressAppInfo";
    public String mAppId;
    private String mExperimentParams;
    private boolean mIsIconLoading;
    private String mOperateIconConfigParams;
    public String mPackageName;
    /**
     * Stays -1 until the first update; it is read as the progress value only while mStatus is -2.
     */
    public int mProgress = -1;
    public int mStatus = 0;
    public String mStatusString;
    public Uri mIconUri;
    public int installPosition = -1;

    /**
     * When AppInfo has no entry for appId, every field keeps its default, mAppId included, so
     * later checkOrDownloadIcon calls return null.
     */
    public DesktopProgressAppInfo(String appId) {
        AppInfo appInfo = AppInfo.get(appId);
        if (appInfo != null) {
            this.mAppId = appId;
            this.mPackageName = appInfo.packageName;
            this.installPosition = appInfo.installPosition;
        }
    }

    /**
     * Maps translated status codes to localized labels: -4 installing, -3 paused, -2 downloading,
     * -1 pending. Any other code leaves mStatusString as it was.
     */
    private void updateStatusString(int status) {
        Context context = AppGlobals.getSysLocaleContext();
        if (status != -4) {
            if (status != -3) {
                if (status != -2) {
                    if (status == -1) {
                        this.mStatusString = context.getString(R.string.progress_pending);
                    }
                } else {
                    this.mStatusString = context.getString(R.string.progress_downloading);
                }
            } else {
                this.mStatusString = context.getString(R.string.progress_paused);
            }
        } else {
            this.mStatusString = context.getString(R.string.progress_installing);
        }
    }

    public String checkOrDownloadIcon() {
        AppInfo thisAppInfo = AppInfo.get(this.mAppId);
        if (thisAppInfo == null) {
            return null;
        }
        // The second argument is true only when operate-icon config params are set, which selects
        // which default icon is used.
        Image desktopProgressAppIcon = ImageUtils.getDefaultIcon(thisAppInfo, !TextUtils.isEmpty(this.mOperateIconConfigParams));
        if (desktopProgressAppIcon.isLocalFileExists()) {
            this.mIconUri = desktopProgressAppIcon.getSharedUriForMiui();
            Uri uri = this.mIconUri;
            if (uri != null) {
                return uri.toString();
            }
            return null;
        }
        // Stops a second load from starting while one is pending; every callback clears the flag,
        // so a later call can retry after a failure or cancel.
        if (!this.mIsIconLoading) {
            this.mIsIconLoading = true;
            ImageLoader.getImageLoader().loadImage(desktopProgressAppIcon, new Image.ImageLoadCallback() {
                @Override
                public void onImageLoadCanceled(Image image) {
                    DesktopProgressAppInfo.this.mIsIconLoading = false;
                }

                @Override
                public void onImageLoadFailed(Image image) {
                    DesktopProgressAppInfo.this.mIsIconLoading = false;
                }

                @Override
                public void onImageLoadSuccessful(Image image) {
                    DesktopProgressAppInfo.this.mIsIconLoading = false;
                    // The broadcast goes out only once a URI was obtained, so the home screen is
                    // notified again when the icon becomes ready.
                    if (image.isLocalFileExists()) {
                        DesktopProgressAppInfo.this.mIconUri = image.getSharedUriForMiui();
                        if (DesktopProgressAppInfo.this.mIconUri != null) {
                            DesktopProgressManager.getManager().sendDownloadProgressBroadCast(DesktopProgressAppInfo.this);
                        }
                    }
                }
            });
        }
        // Null here means the icon is not available yet, whether a load just started or one was
        // already running.
        return null;
    }

    public String getExperimentParams() {
        return this.mExperimentParams;
    }

    public String getOperateIconConfigParams() {
        return this.mOperateIconConfigParams;
    }

    /**
     * Returns the progress while downloading and otherwise the negative status code itself; for
     * example, status -2 with progress 40 gives 40, and status -3 gives -3.
     */
    public int getProgressForDesktop() {
        int status = this.mStatus;
        if (status == -2) {
            return this.mProgress;
        }
        return status;
    }

    public void setExperimentParams(String experimentParams) {
        this.mExperimentParams = experimentParams;
    }

    public void setOperateIconConfigParams(String operateIconConfigParams) {
        this.mOperateIconConfigParams = operateIconConfigParams;
    }

    public void update(int progress, int status) {
        // Raw codes are translated before the comparison, so two raw statuses that translate to
        // the same code do not count as a change.
        int translatedStatus = DownloadConstants.ProgressStatus.translateStatusForMiuiHome(status);
        // When neither value changed, the label refresh and notifyChange are skipped, so identical
        // repeated updates send no extra notifications.
        if (this.mProgress != progress || this.mStatus != translatedStatus) {
            this.mProgress = progress;
            this.mStatus = translatedStatus;
            updateStatusString(this.mStatus);
            DesktopProgressManager.getManager().notifyChange(this);
        }
    }

    /**
     * Keeps the current progress and changes only the status.
     */
    public void updateStatus(int status) {
        update(this.mProgress, status);
    }
}
