package com.xiaomi.downloader.service

/**
 * What SuperDownload asks DownloadService to do with a task; value travels as the intent extra
 * "command_type".
 */
enum class COMMAND(val value: Int) {
    START(0),
    PAUSE(1),
    RESUME(2),
    DELETE(3);

    companion object {
        fun of(value: Int): COMMAND? = values().firstOrNull { it.value == value }
    }
}
