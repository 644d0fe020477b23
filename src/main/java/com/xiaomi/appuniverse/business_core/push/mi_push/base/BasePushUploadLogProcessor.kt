/*
 * Collects diagnostic files into a bugreport staging folder under a given log directory and zips
 * them for subclasses. zipMarketLogFiles drives the flow and needs at least one persist log. It
 * copies those logs, writes the encoded base request parameters, then copies internal logs, shared
 * preferences, two databases and three config files from app storage. It then zips the staging
 * folder. Copy errors from app storage are caught, so the zip still runs with whatever was
 * gathered.
 */
package com.xiaomi.appuniverse.business_core.push.mi_push.base

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.util.FileUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.RSAUtil

import java.io.File

abstract class BasePushUploadLogProcessor : PushMessageProcessor() {
    companion object {
        private const val TAG = "BasePushUploadLogProcessor"
        private const val DATABASES_DIR = "/databases"
        private const val MARKET_DB = "/market_2.db"
        private const val SUPER_DOWNLOAD_DB = "/super_download.db"
        const val LOG_DIR = "/bugreport"
        private const val MILINK_LOG_DIR = "/logs/"
        private const val PERSIST1_LOG = "/persist_log1.log"
        private const val PERSIST2_LOG = "/persist_log2.log"
        private const val CLIENT_CONFIG = "/client_config"
        private const val CLOUD_CONFIG = "/cloud_config"
        private const val PAGE_CONFIGURATION = "/page_configuration"
        private const val SHARE_PREFS_FILES = "/shared_prefs/"
        private const val SP_LOG_DIR = "$LOG_DIR/shared_prefs"
        private const val FILE_NAME = "/bugreport_market_log.zip"
        private const val BASE_PARAMS_FILE = "/base_params.log"
        const val MSG_CONTENT = "msgContent"
    }

    fun getLogDirPath(): String {
        // The as-cast throws if the stored value is null or not a String.
        return FileUtils.EXTERNAL_LOG_STORAGE_DIR.get() as String
    }

    private fun copyFile(startPath: String, endDir: String): Boolean {
        val startFile = File(startPath)
        val endDirFile = File(endDir)
        // Keeps the source name: .../files/client_config copied to X/bugreport lands at
        // X/bugreport/client_config. The target folder is created first when absent.
        val destFile = "$endDir/${startFile.name}"
        if (!endDirFile.exists()) {
            endDirFile.mkdirs()
        }
        return FileUtils.copy(startPath, destFile)
    }

    fun zipMarketLogFiles(logDirPath: String): File? {
        val persist1LogPath = logDirPath + PERSIST1_LOG
        val persist2LogPath = logDirPath + PERSIST2_LOG
        val persist1LogFile = File(persist1LogPath)
        val persist2LogFile = File(persist2LogPath)
        // With neither persist log present nothing is collected and null is returned.
        if (!FileUtils.checkFileExists(persist1LogFile) && !FileUtils.checkFileExists(
                persist2LogFile
            )
        ) {
            return null
        }
        if (FileUtils.checkFileExists(persist1LogFile)) {
            copyFile(logDirPath + PERSIST1_LOG, "$logDirPath$LOG_DIR")
        }
        if (FileUtils.checkFileExists(persist2LogFile)) {
            copyFile(logDirPath + PERSIST2_LOG, "$logDirPath$LOG_DIR")
        }
        // By this point copyFile has created the staging folder that the params file is written
        // into.
        printBaseParamsToFile(logDirPath)
        try {
            val logsDirPath = AppGlobals.getFilesDir().absolutePath + MILINK_LOG_DIR
            // If the files directory has no parent, null is returned here without zipping, though
            // the persist logs are already staged.
            val sharePrefsFilesPath = (AppGlobals.getFilesDir().parentFile?.absolutePath
                ?: return null) + SHARE_PREFS_FILES
            val databasesPath = AppGlobals.getFilesDir().parentFile?.absolutePath + DATABASES_DIR
            val marketDbFilePath = databasesPath + MARKET_DB
            val superDownloadDbPath = databasesPath + SUPER_DOWNLOAD_DB
            val clientConfigPath = AppGlobals.getFilesDir().absolutePath + CLIENT_CONFIG
            val cloudConfigPath = AppGlobals.getFilesDir().absolutePath + CLOUD_CONFIG
            val pageConfigurationPath = AppGlobals.getFilesDir().absolutePath + PAGE_CONFIGURATION
            FileUtils.copyFolder(logsDirPath, "$logDirPath$LOG_DIR")
            // Shared preferences go into their own subfolder instead of the staging folder's root.
            FileUtils.copyFolder(sharePrefsFilesPath, "$logDirPath$SP_LOG_DIR")
            copyFile(marketDbFilePath, "$logDirPath$LOG_DIR")
            copyFile(superDownloadDbPath, "$logDirPath$LOG_DIR")
            copyFile(clientConfigPath, "$logDirPath$LOG_DIR")
            copyFile(cloudConfigPath, "$logDirPath$LOG_DIR")
            copyFile(pageConfigurationPath, "$logDirPath$LOG_DIR")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val isZipSuccess = FileUtils.zipFile(File("$logDirPath$LOG_DIR"), "$logDirPath$FILE_NAME")
        // Returns the zip file on success, otherwise null.
        return if (isZipSuccess) File("$logDirPath$FILE_NAME") else null
    }

    private fun printBaseParamsToFile(logDirPath: String) {
        val baseParams = Parameter.getBaseParameters().toString()
        // The parameters are RSA-encoded before writing. The write result is only logged, so a
        // failure does not stop the zip.
        val baseParamsEncode = RSAUtil.rsaEncode(baseParams)
        val logFile = File("$logDirPath$LOG_DIR$BASE_PARAMS_FILE")
        val isSuccess: Boolean = FileUtils.writeToFile(logFile, baseParamsEncode)
        Log.i(TAG, "print base params: $isSuccess")
    }
}
