/*
 * Response body that passes through length, type and data from the wrapped body. Each read posts
 * the running total to a LiveEventBus channel. Progress is sent only as the caller reads the body,
 * so an unread body reports nothing.
 */
package com.xiaomi.appuniverse.common.network.retrofit.interceptor.progress

import com.jeremyliao.liveeventbus.LiveEventBus
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

class DownloadProgressResponseBody(
    private val responseBody: ResponseBody,
    private val downloadChannelName: String
) : ResponseBody() {

    /**
     * Built on the first call to source() and reused, so every caller shares one counter.
     */
    private var bufferedSource: BufferedSource? = null

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun source(): BufferedSource {
        if (bufferedSource == null) {
            bufferedSource = source(responseBody.source()).buffer()
        }
        return bufferedSource!!
    }

    // Posts the running byte count to the download channel on every read
    private fun source(source: Source): Source {
        return object : ForwardingSource(source) {
            var totalBytesRead: Long = 0
            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // A read returning -1 marks end of stream; it adds nothing to the total and sets
                // complete to true.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                LiveEventBus.get<DownloadProgress>(downloadChannelName).postDelay(
                    DownloadProgress(
                        totalBytesRead, responseBody.contentLength(), bytesRead == -1L
                    ), 0
                )
                return bytesRead
            }
        }
    }
}
