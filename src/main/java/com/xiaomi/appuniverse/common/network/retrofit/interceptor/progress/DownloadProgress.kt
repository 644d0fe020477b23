/*
 * Progress snapshot: bytes read so far, total size and completion flag.
 */
package com.xiaomi.appuniverse.common.network.retrofit.interceptor.progress

data class DownloadProgress(val totalBytesRead: Long, val totalBytes: Long, val complete: Boolean)
