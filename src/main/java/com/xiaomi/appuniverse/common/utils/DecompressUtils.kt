/*
 * Decompresses a file with zstd, the only compression type supported, whose code is 1. Failures
 * come back as a message string instead of an exception, and null means success.
 */
package com.xiaomi.appuniverse.common.utils

import com.github.luben.zstd.ZstdInputStream
import com.xiaomi.appuniverse.util.IOUtils
import com.xiaomi.appuniverse.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class DecompressUtils {
    companion object {
        const val TAG = "DecompressUtils"
        /**
         * Matches the "1" that getSupportCompressType reports.
         */
        private const val ZSTD = 1

        private fun zstdDecompressFile(srcFilePath: String,
                                       dstFilePath: String): String? {
            var errMessage: String? = null

            val srcFile = File(srcFilePath)
            val dstFile = File(dstFilePath)

            var inputStream: FileInputStream? = null
            var zstdInputStream: ZstdInputStream? = null
            var out: FileOutputStream? = null
            // An 8 MiB buffer is allocated on every call.
            val inputBuffer = ByteArray(8 * 1024 * 1024)
            try {
                // The destination is created or truncated before the source is opened, so a failed
                // run can still leave a destination file behind.
                out = FileOutputStream(dstFile)
                inputStream = FileInputStream(srcFile.path)
                zstdInputStream = ZstdInputStream(inputStream)
                var len: Int
                // Reads until the stream returns -1 and writes only the len bytes filled in each
                // chunk.
                while (zstdInputStream.read(inputBuffer, 0, inputBuffer.size)
                        .also { len = it } != -1) {
                    out.write(inputBuffer, 0, len)
                }
                out.flush()
            } catch (exception: Exception) {
                Log.e(TAG, "decompressApk fail, because ${exception.message}")
                errMessage = exception.message
            } finally {
                // The zstd wrapper is closed first, then the raw input, then the output.
                IOUtils.closeQuietly(zstdInputStream)
                IOUtils.closeQuietly(inputStream)
                IOUtils.closeQuietly(out)
            }

            return errMessage
        }

        fun hasMatchedCompressVersion(compressType: Int): Boolean {
            return compressType == ZSTD
        }

        fun getCompressFileSuffix(compressType: Int): String {
            return if (compressType == ZSTD) ".zst" else ""
        }

        fun getSupportCompressType(): String {
            return "1"
        }

        fun decompressApkFile(compressType: Int, srcFilePath: String, dstFilePath: String): String? {
            // An unknown type returns a message and never touches either file.
            return if (compressType == ZSTD) zstdDecompressFile(srcFilePath, dstFilePath) else
                "decompressApk fail,because no matching compressType,compressType is $compressType"
        }
    }
}
