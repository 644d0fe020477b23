/*
 * Builds a download request from the callback's file path, URL and package name and wraps it in a
 * RequestCompat. It then enqueues that request through DownloadManagerCompat.safeEnqueue and
 * reports the returned id with the download path.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.request

import com.xiaomi.appuniverse.business_core.downloadinstall.kcg.KcgRequest
import com.xiaomi.appuniverse.common.compat.DownloadManagerCompat

class KcgRequestBuilder(callback: RequestCallback?) : RequestBuilder(callback) {
    override fun buildRequest(): RequestCompat {
        val filePath = callback.getDownloadFilePath()
        val uri = callback.getDownloadUrl()
        val request = KcgRequest(uri, filePath)
        request.packageName = callback.getPackageName()
        // Only a Wi-Fi-only callback changes allowedOverMetered; otherwise the request keeps its
        // existing value.
        if (callback.downloadOnlyWifi()) {
            request.allowedOverMetered = false
        }
        return RequestCompat(request, filePath)
    }

    override fun enqueue(): RequestResult {
        val requestCompat = buildRequest()
        // The same value 4 is passed here and stored in RequestResult, so change both together.
        val requestId = DownloadManagerCompat.safeEnqueue(requestCompat, 4)
        return RequestResult(requestId, 4, requestCompat.downloadPath)
    }

}
