package com.xiaomi.appuniverse.business_core.downloadinstall.request;

import android.net.Uri;

import com.xiaomi.appuniverse.common.network.connection.UserAgent;

/**
 * Supplies the per-download data that RequestBuilder subclasses read: URL and original URL, target
 * path, title, size, package, icon, owner, ref, user agent, extra params, and the Wi-Fi-only,
 * notification and downloads-UI flags.
 */
public interface RequestCallback {
    boolean downloadOnlyWifi();

    String getDownloadExtraParams();

    String getDownloadFilePath();

    Uri getDownloadIconUri();

    String getDownloadOwner();

    String getDownloadRef();

    long getDownloadSize();

    String getDownloadTitle();

    String getDownloadUrl();

    String getOriginalUrl();

    String getPackageName();

    UserAgent getUserAgent();

    boolean shouldShowInDownloadsUi();

    boolean shouldShowNotification();
}
