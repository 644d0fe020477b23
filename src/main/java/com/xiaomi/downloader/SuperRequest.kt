package com.xiaomi.downloader

import android.net.Uri
import com.xiaomi.downloader.database.SuperTask

/**
 * What the caller asks SuperDownload to fetch. Without a destination the service picks a file under
 * its own download folder.
 */
class SuperRequest(val uri: Uri) {
    var packageName: String? = null
    var mimeType: String? = null
    var fileSize: Long = -1L
    var destinationUri: Uri? = null
    var allowedOverMetered: Boolean = true
    var headers: Map<String, String> = emptyMap()
    var title: String? = null
    var notificationVisibility: Boolean = false
    var visibleInDownloadsUi: Boolean = false

    fun convert2Task(): SuperTask = SuperTask(
        uri = uri.toString(),
        packageName = packageName,
        mimeType = mimeType,
        title = title,
        localFileUri = destinationUri?.path,
        fileSize = fileSize,
        totalBytes = fileSize,
        allowedOverMetered = allowedOverMetered,
        notificationVisibility = notificationVisibility,
        visibleInDownloadsUi = visibleInDownloadsUi
    )
}
