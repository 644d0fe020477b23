/*
 * Stores the native feed JSON in one file under the app's files directory and reads it back on the
 * IO dispatcher. When no saved file exists, a bundled asset with the same name is read instead.
 * Loading never throws: a missing source, empty content or a parse error each yields an empty
 * JSONObject. Saving overwrites the file, and a failure is only logged.
 */
package com.xiaomi.appuniverse.business_ui.base

import android.content.Context

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.util.IOUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.TextUtils

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileWriter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object NativeFeedCacheHelper {
    private const val TAG = "NativeFeedCacheHelper"
    private const val NATIVE_FEED_CACHE_PATH: String = "native_feed_cache"
    /**
     * Computed once when the object is first initialised, from AppGlobals.getFilesDir().
     */
    private val pageConfigPath: String = AppGlobals.getFilesDir().getAbsolutePath() + "/" + NATIVE_FEED_CACHE_PATH

    /**
     * Only the exact name "featuredV5" counts; any other name, including a different case, returns
     * false.
     */
    fun isNativeFeedInterface(apiName: String): Boolean {
        return apiName == "featuredV5"
    }

    suspend fun loadLocalNativeFeedData(context: Context): JSONObject {
        return withContext(Dispatchers.IO) {
            if (MarketUtils.DEBUG) {
                Log.i(TAG, "start loadLocalNativeFeedData")
            }

            try {
                val localFile = File(pageConfigPath)
                // A saved copy takes priority; the asset is opened only when no file exists at
                // pageConfigPath.
                val stream = if (localFile.exists()) {
                    FileInputStream(pageConfigPath)
                } else {
                    context.getAssets().open(NATIVE_FEED_CACHE_PATH)
                }
                val result = IOUtils.readStringFromStream(stream)
                // Empty content returns an empty object instead of letting the JSONObject
                // constructor fail on it.
                if (!TextUtils.isEmpty(result)) JSONObject(
                    result
                ) else JSONObject()
            } catch (e: FileNotFoundException) {
                // Also reached when the asset is missing, since AssetManager.open throws
                // FileNotFoundException for an unknown name.
                Log.e(TAG, "local native feed data not found")
                JSONObject()
            } catch (e: Exception) {
                Log.e(TAG, "Exception when read native feed data: $e")
                JSONObject()
            }
        }
    }

    suspend fun saveDataToLocal(feedData: JSONObject) {
        withContext(Dispatchers.IO) {
            try {
                // FileWriter replaces any existing contents; use closes the writer even when the
                // write fails, and the caller gets no signal of failure.
                FileWriter(File(pageConfigPath)).use { fileWriter ->
                    fileWriter.write(feedData.toString())
                    fileWriter.flush()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception saveDataToLocal: $e")
            }
        }
    }
}
