/*
 * Builds and enqueues APK downloads through the Android system DownloadManager, reading every
 * setting from the RequestCallback. buildRequest turns the callback's URL, target path, title,
 * shared headers, and network and visibility choices into a DownloadManager.Request. enqueue then
 * adds icon, package, size and referer extras through DownloadManagerCompat, submits the request
 * with type argument 0, and reports the download id, the engine that took it and the path.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.request;

import android.app.DownloadManager;
import android.net.Uri;

import com.xiaomi.appuniverse.business_core.downloadinstall.util.DownloadUtils;
import com.xiaomi.appuniverse.common.compat.DownloadManagerCompat;
import com.xiaomi.appuniverse.util.TextUtils;

import java.io.File;
import java.util.Map;

public class MiuiRequestBuilder extends RequestBuilder {
    private static final String TAG = "MiuiRequestBuilder";
    public MiuiRequestBuilder(RequestCallback callback) {
        super(callback);
    }

    @Override
    public RequestCompat buildRequest() {
        Uri uri = Uri.parse(this.callback.getDownloadUrl());
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setMimeType("application/vnd.android.package-archive");
        String downloadFilePath = this.callback.getDownloadFilePath();
        DownloadUtils.Logger.i(TAG, "downloadFilePath is: " + downloadFilePath);
        // With no file path the request keeps DownloadManager's default destination, and the
        // RequestCompat still carries the null or empty path as given.
        if (!TextUtils.isEmpty(downloadFilePath)) {
            request.setDestinationUri(Uri.fromFile(new File(downloadFilePath)));
        }
        request.setTitle(this.callback.getDownloadTitle());
        for (Map.Entry<String, String> header : getRequestHeaders().entrySet()) {
            request.addRequestHeader(header.getKey(), header.getValue());
        }
        // Wi-Fi-only limits the request to NETWORK_WIFI; otherwise DownloadManager's default
        // network types apply.
        if (this.callback.downloadOnlyWifi()) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }
        // Both flags are only ever turned off here, so when the callback returns true the
        // DownloadManager defaults stay in place.
        if (!this.callback.shouldShowNotification()) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        }
        if (!this.callback.shouldShowInDownloadsUi()) {
            request.setVisibleInDownloadsUi(false);
        }
        return new RequestCompat(request, downloadFilePath);
    }

    @Override
    public RequestBuilder.RequestResult enqueue() {
        RequestCompat requestCompat = buildRequest();
        DownloadManager.Request miuiDownloadRequest = requestCompat.getMiuiRequest();
        DownloadManagerCompat.setRequestIconUri(miuiDownloadRequest, this.callback.getDownloadIconUri());
        DownloadManagerCompat.setRequestApkPackageName(miuiDownloadRequest, this.callback.getPackageName());
        DownloadManagerCompat.setRequestFileSize(miuiDownloadRequest, this.callback.getDownloadSize());
        DownloadManagerCompat.setRequestExtra(miuiDownloadRequest,
                new DownloadManagerCompat.RequestExtras().addReferer(this.callback.getDownloadOwner()));
        // The XL flag passed on is true only when the extra params ask for XL and
        // setDownloadExtraParams also returns true; it goes to isUseXLEngine together with the new
        // id.
        boolean isUseXLEngineByObject = DownloadManagerCompat.shouldUseXLEngine(this.callback.getDownloadExtraParams());
        boolean isUseXLEngineBySetParams = DownloadManagerCompat.setDownloadExtraParams(miuiDownloadRequest,
                this.callback.getDownloadExtraParams());
        long miuiDownloadId = DownloadManagerCompat.safeEnqueue(requestCompat, 0);
        boolean isUseXLEngine = DownloadManagerCompat.isUseXLEngine(miuiDownloadId, isUseXLEngineByObject && isUseXLEngineBySetParams);
        boolean isUseJSEngine = DownloadManagerCompat.isUseJSEngine(miuiDownloadId);
        // Engine codes are 2 for XL, 3 for JS and 0 otherwise, and XL wins when both are true; for
        // example, XL false with JS true gives 3.
        int downloadEngineType = isUseXLEngine ? 2 : (isUseJSEngine ? 3 : 0);
        return new RequestBuilder.RequestResult(miuiDownloadId, downloadEngineType,
                requestCompat.getDownloadPath());
    }
}
