/*
 * Decides whether a launch asks for a preloaded detail page, and refreshes a list of up to ten
 * apps to preload at most once per configured interval. initForAppForeground starts a
 * fire-and-forget coroutine that moves to the IO dispatcher, checks the config flag and the last
 * fetch time, and requests the list. It then rewrites the PRELOAD_APP_DETAIL_EXP preference file
 * with each entry's raw JSON, keyed by "caller-package".
 */
package com.xiaomi.appuniverse.util.preloadappdetail

import android.content.Intent
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PreloadAppDetailUtil {
    companion object {
        const val TAG = "PreloadAppDetail"

        /**
         * 判断是否是预加载详情
         */
        @JvmStatic
        fun isPreload(preloadKey: String?, preloadDetailStyle: Int): Boolean {
            // Either a non-empty preload key or any non-zero style marks the launch as a preload.
            return (preloadKey != null && preloadKey.isNotEmpty()) || preloadDetailStyle != 0
        }

        /**
         * 判断是否是预加载详情
         */
        @JvmStatic
        fun isPreload(intent: Intent): Boolean {
            // A missing style extra reads as 0, so an intent with neither extra is not a preload.
            return isPreload(
                intent.getStringExtra("dm_preload_key"),
                intent.getIntExtra("dm_preload_details_style", 0)
            )
        }

        @JvmStatic
        fun getCacheKey(callingPackage: String, packageName: String): String {
            // Plain, unhashed key, e.g. "a.b-c.d" for caller a.b and package c.d;
            // fetchAppDetailsPreload stores entries under this format.
            return "$callingPackage-$packageName"
        }

        @JvmStatic
        fun initForAppForeground() {
            // GlobalScope ties the work to no lifecycle, so it is not cancelled when the caller
            // goes away.
            GlobalScope.launch {
                fetchAppDetailsPreload()
            }
        }

        /**
         * 请求后台请求加载预加载应用数据
         */
        @Suppress("LABEL_NAME_CLASH")
        private suspend fun fetchAppDetailsPreload() = withContext(Dispatchers.IO) app@{
            if (!ClientConfig.get().enablePreloadBasicInfoList) {
                // return@app leaves the withContext block, which ends the suspend function without
                // a fetch.
                return@app
            }
            val lastFetchTime =
                PrefUtils.getLong("last_fetch_basicinfo_list_time")
            val currentTime = System.currentTimeMillis()
            // The interval is in hours; with 24 the fetch is skipped until 86,400,000 ms have
            // passed since the last stored fetch time.
            if (currentTime - lastFetchTime < ClientConfig.get().preloadBasicInfoListInterval * (60 * 60 * 1000L)) {
                return@app
            }
            // 保存要预加载的应用信息
            val prefs = PrefUtils.getSharedPref(PrefUtils.PrefFile.PRELOAD_APP_DETAIL_EXP).edit()
            try {
                val params =
                    Parameter.getBaseParameters()
                val response: JSONObject =
                    CoroutineRepository.getAppDetailsPreload(params)
                val appCache = response.optJSONArray("appCache")
                // Clearing the editor makes the later commit drop every previously stored entry,
                // even when the response carries no appCache array.
                prefs.clear()
                if (appCache != null) {
                    // Only the first 10 entries are looked at, and null elements are skipped.
                    for (i in 0 until Math.min(10, appCache.length())) {
                        val app = appCache.optJSONObject(i)
                        app?.let {
                            // optString returns an empty string for a missing field, so the
                            // isNotEmpty tests are what reject incomplete entries.
                            val callerPackage = app.optString("callerPackage")
                            val packageName = app.optString("packageName")
                            val detailStyle = app.optString("detailStyle")
                            // 全部字段都不为空才保存
                            if (callerPackage != null && callerPackage.isNotEmpty() && packageName != null && packageName.isNotEmpty()
                                && detailStyle != null && detailStyle.isNotEmpty()
                            ) {
                                prefs.putString(
                                    getCacheKey(callerPackage, packageName),
                                    app.toString()
                                )
                            }
                        }
                    }
                    // The timestamp only advances when an appCache array arrived, so a response
                    // without one leads to another request on the next foreground.
                    PrefUtils.setLong("last_fetch_basicinfo_list_time", System.currentTimeMillis())
                }
            } catch (throwable: Throwable) {
                // On any failure the clear flag is set again before the commit in finally.
                prefs.clear()
                Log.e(TAG, "getAppDetailsPreload error! exception = " + throwable.message)
            } finally {
                // commit writes synchronously on the IO thread this block runs on, whether the
                // fetch succeeded or failed.
                prefs.commit()
            }
        }
    }
}
