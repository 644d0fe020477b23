/*
 * Builds and enqueues APK downloads through the SuperRequest downloader instead of the system
 * DownloadManager, reading every setting from the RequestCallback. enqueue builds the request,
 * passes type 1 to safeEnqueue, and always reports engine type 1 with the returned id and the
 * path.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.request;

import android.net.Uri;

import com.xiaomi.appuniverse.common.compat.DownloadManagerCompat;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.downloader.SuperRequest;

import java.io.File;

public class SelfRequestBuilder extends RequestBuilder {
    public SelfRequestBuilder(RequestCallback callback) {
        super(callback);
    }

    @Override
    public RequestCompat buildRequest() {
        Uri uri = Uri.parse(this.callback.getDownloadUrl());
        SuperRequest request = new SuperRequest(uri);
        request.setPackageName(this.callback.getPackageName());
        request.setMimeType("application/vnd.android.package-archive");
        request.setFileSize(this.callback.getDownloadSize());
        String downloadFilePath = this.callback.getDownloadFilePath();
        if (!TextUtils.isEmpty(downloadFilePath)) {
            request.setDestinationUri(Uri.fromFile(new File(downloadFilePath)));
        }
        // Wi-Fi-only is expressed by disallowing metered networks instead of naming a network
        // type.
        if (this.callback.downloadOnlyWifi()) {
            request.setAllowedOverMetered(false);
        }
        request.setHeaders(getRequestHeaders());
        request.setTitle(this.callback.getDownloadTitle());
        // The notification is always shown on this path; unlike the DownloadManager builder,
        // shouldShowNotification is not read here.
        request.setNotificationVisibility(true);
        request.setVisibleInDownloadsUi(this.callback.shouldShowInDownloadsUi());
        return new RequestCompat(request, downloadFilePath);
    }

    @Override
    public RequestBuilder.RequestResult enqueue() {
        RequestCompat requestCompat = buildRequest();
        // The download id is whatever safeEnqueue returns for type 1.
        return new RequestBuilder.RequestResult(DownloadManagerCompat.safeEnqueue(requestCompat, 1),
                1, requestCompat.getDownloadPath());
    }
}
