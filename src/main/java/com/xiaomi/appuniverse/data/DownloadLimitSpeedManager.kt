/*
 * Reference-counts requests to throttle downloads through LimitSpeedManager and reports sampled
 * timing events for throttled URLs. Callers ask shouldLimitSpeed whether a URL qualifies, then
 * pair startLimitSpeed with stopLimitSpeed. Every successful start raises limitCount and every
 * stop lowers it; the limit is lifted only when the count reaches zero, optionally after a delay
 * set by the experiment. When the service is unbound, a start only binds and fails, while a stop
 * binds and sets shouldStopImmediately, so the listener registered in init runs the stop once the
 * service connects.
 */
package com.xiaomi.appuniverse.data

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.data.thermal.LimitSpeedListener
import com.xiaomi.appuniverse.data.thermal.LimitSpeedManager
import com.xiaomi.appuniverse.util.CollectionUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import okhttp3.HttpUrl
import java.io.PrintWriter
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.LazyThreadSafetyMode
import kotlin.random.Random

/**
 * Desc: 限速管理管类
 */
private const val LIMIT_SPEED_VAL = 32768L
class DownloadLimitSpeedManager private constructor() {
    companion object {
        private const val TAG = "DownloadLimitSpeedManager"

        // 全量限速常量名
        const val ALL_REQ_API: String = "FULL_ALL"

        /**
         * Cached version code of com.android.providers.downloads, shared by dump and the report
         * path; null means it has not been looked up yet, and 0 means the app info was not found.
         */
        @Volatile
        private var xlVersionCode: Int? = null

        val instance: DownloadLimitSpeedManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            DownloadLimitSpeedManager()
        }

        @JvmStatic
        fun dump(writer: PrintWriter) {
            writer.println()
            writer.println("DownloadLimitSpeedManager:")
            writer.println("--------------")
            if (xlVersionCode == null) {
                val xlAppInfo = LocalAppManager.getManager()
                    .getLocalAppInfo("com.android.providers.downloads", true)
                // The lookup happens once; later dumps and reports reuse the cached value.
                xlVersionCode = xlAppInfo?.versionCode ?: 0
            }
            writer.println(
                "XunLei versionCode: ${xlVersionCode ?: -1}\n" +
                        "Random result : ${ExperimentManager.isLimitSpeedHit()}\n" +
                        "LimitSpeedWhiteList : ${instance.getLimitSpeedWhiteList()}"
            )
            writer.println("--------------")
        }
    }

    private var onStopLimitSpeedListener: OnStopLimitSpeedListener? = null

    /**
     * Number of successful starts not yet matched by a stop; isLimitSpeedProgressing reports
     * whether it is non-zero.
     */
    private val limitCount = AtomicInteger(0)

    /**
     * Set when a stop arrives while the service is unbound, so the stop is replayed on the next
     * connection; cleared on that replay and whenever the count reaches zero.
     */
    @Volatile
    private var shouldStopImmediately = false

    private val limitSpeedManager = LimitSpeedManager.instance

    private fun getLimitSpeedWhiteList(): List<String>? {
        return if (isSupportLimitSpeed()) {
            // DEBUG_LIMIT_SPEED forces the single-entry list that urlShouldLimitSpeed treats as
            // matching every URL; without support the list is empty and nothing matches.
            if (MarketUtils.DEBUG_LIMIT_SPEED) listOf(ALL_REQ_API) else ExperimentManager.getLimitSpeedWhiteList()
        } else {
            ArrayList()
        }
    }

    /**
     * 增加延时停止限速的逻辑
     */
    private fun increaseDelayStopLimitSpeed() {
        // A positive delay defers the decrement to an async task, so a start that arrives within
        // that window raises the count before it falls and keeps the limit on.
        val delayStopLimitSpeedTime = needDelayStopLimitSpeedTime()
        if (delayStopLimitSpeedTime > 0) {
            ThreadUtils.runInAsyncTaskDelayed({
                stopLimitSpeedInternal()
            }, delayStopLimitSpeedTime)
        } else {
            stopLimitSpeedInternal()
        }
    }

    private fun needDelayStopLimitSpeedTime(): Long {
        return ExperimentManager.getDelayStopLimitSpeedTime();
    }

    @Synchronized
    private fun startLimitSpeedInternal(): Boolean {
        var result = false
        try {
            //启动限速
            val ret = limitSpeedManager.startLimitSpeedNow(LIMIT_SPEED_VAL)
            if (ret == 0) {
                //限速成功，计数加一
                Log.i(TAG, "startLimitSpeed success. Total count ${limitCount.incrementAndGet()}")
                result = true
            } else {
                Log.i(TAG, "startLimitSpeed failed")
            }
        } catch (e: Exception) {
            Log.e(TAG, "startLimitSpeedInternal exception $e")
        }
        return result
    }

    /**
     * 解除限速
     */
    @Synchronized
    private fun stopLimitSpeedInternal() {
        try {
            //解除限速
            if (limitCount.decrementAndGet() == 0) {
                shouldStopImmediately = false

                Log.i(TAG, "stopLimitSpeed")
                // With a listener set, the limit is lifted only if its callback reports
                // inAppDownload as true; with no listener, it is lifted directly.
                onStopLimitSpeedListener?.let {
                    it.onStopLimitSpeed { inAppDownload ->
                        if (inAppDownload) {
                            limitSpeedManager.stopLimitSpeedNow()
                        }
                    }
                } ?: limitSpeedManager.stopLimitSpeedNow()
            } else {
                Log.i(TAG, "tryStopLimitSpeed ${limitCount.get()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "stopLimitSpeedInternal exception $e")
        }
    }

    /**
     * 上报限速记录
     */
    private fun tryReportLimitSpeedTimeInternal(
        className: String?, urlPath: String, spendTime: Long,
        isLimitSpeed: Boolean? = null, isRequestSuccess: Boolean? = null
    ) {
        // Sampling is per thousand: with a ratio of 50, draws 0 to 49 pass, about 5% of calls;
        // debug builds report every call.
        if (!MarketUtils.DEBUG && Random.nextInt(1000) >= ExperimentManager.getLimitSpeedSampleRatio()) { // 不在采样范围内，直接返回
            return
        }
        if (!isSupportLimitSpeed()) { // 迅雷不支持限速，直接返回
            return
        }
        if (!urlShouldLimitSpeed(urlPath)) {
            return
        }
        Log.i(
            TAG,
            "tryReportLimitSpeedTimeInternal urlPath = $urlPath spendTime = $spendTime className = $className "
        )

        // True while DownloadInstallInfo lists any running app.
        val xlIsDownloading =
            !CollectionUtils.isEmpty(DownloadInstallInfo.getRunningApps())
        val dataMap = HashMap<String, Any>()
        if (xlVersionCode == null) {
            val xlAppInfo = LocalAppManager.getManager()
                .getLocalAppInfo("com.android.providers.downloads", true)
            xlVersionCode = xlAppInfo?.versionCode ?: 0
        }
        dataMap["xl_version_code"] = xlVersionCode ?: -1
        dataMap["is_downloading"] = xlIsDownloading
        dataMap["url"] = urlPath
        dataMap["spend_time"] = spendTime
        // Callers that pass null get the value this manager would decide now: the URL qualifies
        // and the service is bound.
        dataMap["is_limit_speed"] = isLimitSpeed ?: (shouldLimitSpeed(urlPath) && limitSpeedManager.isValidService())
        dataMap["random_result"] = ExperimentManager.isLimitSpeedHit()

        // A null class name marks a request-level report from tryReportLimitSpeedApiTime; a name
        // marks a business report.
        if (className == null) {
            dataMap["receive_type"] = "limit_speed_request"
        } else {
            dataMap["receive_type"] = "limit_speed_business"
            dataMap["business_name"] = className
        }

        if (isRequestSuccess != null) {
            dataMap["request_result"] = isRequestSuccess
        }

        OneTrackAnalyticUtils.trackEvent("receive", dataMap)
        return
    }

    private fun urlShouldLimitSpeed(url: String): Boolean {
        val whiteList = getLimitSpeedWhiteList()
        if (whiteList.isNullOrEmpty()) {
            return false
        }
        // Only a list holding exactly the one ALL_REQ_API entry matches everything; otherwise each
        // rule is a substring test, so the rule "/detail" matches "/api/detail/v2".
        if (whiteList.size == 1 && whiteList[0] == ALL_REQ_API) {
            return true
        }
        for (pathRule in whiteList) {
            if (url.contains(pathRule)) {
                return true
            }
        }
        return false
    }

    init {
        // onServiceConnected replays a stop deferred by stopLimitSpeed, going through the same
        // optional delay.
        limitSpeedManager.addLimitSpeedListener(object : LimitSpeedListener {
            override fun onServiceConnected() {
                // 如果在断连的时候，发生延时停止请求限速的情况，现在补底
                if(shouldStopImmediately){
                    shouldStopImmediately = false;
                    increaseDelayStopLimitSpeed();
                }
            }

            override fun onServiceDisconnected() {
            }
        })
    }

    /**
     * 是否正在限速处理
     */
    fun isLimitSpeedProgressing(): Boolean {
        return limitCount.get() != 0
    }

    /**
     * 是否支持限速
     */
    fun isSupportLimitSpeed(): Boolean {
        return limitSpeedManager.isSupportLimitSpeed()
    }

    fun setOnStopLimitSpeedListener(listener: OnStopLimitSpeedListener) {
        this.onStopLimitSpeedListener = listener
    }

    /**
     * url是否需要限速
     */
    fun shouldLimitSpeed(url: String): Boolean {
        // Debug forces true before the experiment hit, the support check and the whitelist are
        // consulted.
        if (MarketUtils.DEBUG_LIMIT_SPEED) {
            return true
        }
        if (!ExperimentManager.isLimitSpeedHit()) {
            return false
        }
        if (!isSupportLimitSpeed()) {
            Log.i(TAG, "XunLei does't support limit speed ")
            return false
        }

        return urlShouldLimitSpeed(url)
    }

    /**
     * 开始限速
     */
    fun startLimitSpeed(): Boolean {
        if (isSupportLimitSpeed()) {
            try {
                // When the service is unbound, this only starts binding and returns false; the
                // start is not retried on connection and the count stays unchanged.
                if (limitSpeedManager.isValidService()) {
                    return startLimitSpeedInternal()
                } else {
                    limitSpeedManager.bindLimitSpeedService()
                }
            } catch (e: Exception) {
                Log.e(TAG, "startLimitSpeed exception $e")
            }
        }
        return false
    }

    fun startSampling() {
        limitSpeedManager.startSampling()
    }

    /**
     * 停止限速
     */
    fun stopLimitSpeed() {
        if (isSupportLimitSpeed()) {
            try {
                // Unlike a start, a stop on an unbound service is remembered through
                // shouldStopImmediately and carried out by the listener registered in init.
                if (!limitSpeedManager.isValidService()) {
                    shouldStopImmediately = true;
                    limitSpeedManager.bindLimitSpeedService()
                } else {
                    increaseDelayStopLimitSpeed()
                }
            } catch (e: Exception) {
                Log.e(TAG, "stopLimitSpeed exception $e")
            }
        }
    }

    /**
     * 上报上面接口的限速记录
     */
    fun tryReportLimitSpeedApiTime(
        url: HttpUrl,
        spendTime: Long,
        isLimitSpeed: Boolean?,
        isRequestSuccess: Boolean
    ) {
        // The encoded path, not the full URL, is matched against the whitelist and reported.
        tryReportLimitSpeedTimeInternal(
            null, url.encodedPath, spendTime,
            isLimitSpeed, isRequestSuccess
        )
    }

    fun tryReportLimitSpeedBusinessTime(className: String?, urlPath: String, spendTime: Long) {
        tryReportLimitSpeedTimeInternal(className, urlPath, spendTime)
    }
}
