package com.xiaomi.appuniverse.business_core.push.mi_push

import com.xiaomi.appuniverse.business_core.push.mi_push.base.BasePushUploadLogProcessor
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.RSAUtil
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.milogsdk.MiLogUploader
import org.json.JSONObject
import kotlin.math.abs

/**
 * Log retrieval through the log SDK: the push (or an app answering through
 * PushUploadLogBySdkReceiver) names a retrieval; the market's logs are collected into the log
 * folder that the SDK uploads from, and each step is reported under the retrieval's ids.
 */
class PushUploadLogBySdkProcessor(
    private var idType: String?,
    private var userId: String?,
    private var retrievalId: String?
) : BasePushUploadLogProcessor() {

    constructor() : this(null, null, null)

    companion object {
        private const val TAG = "PushUploadLogBySdkProcessor"

        enum class Status(val code: Int) {
            WRITE_TO_MARKET_FINISH(0),
            UPLOAD_READY(1),
            NO_LOG_FILE(2),
            BAD_PARAMETERS(3),
            TIME_EXPIRED(4)
        }
    }

    override fun processMessage() {
        ThreadUtils.runInAsyncTask {
            try {
                val content = JSONObject(extras[MSG_CONTENT] ?: "")
                idType = content.optString("idType")
                userId = content.optString("userId")
                retrievalId = content.optString("retrievalId")
            } catch (e: Exception) {
                Log.e(TAG, "bad message content: ${e.message}")
                reportStatus(Status.BAD_PARAMETERS, false)
                return@runInAsyncTask
            }
            uploadThirdPartyLog()
        }
    }

    /**
     * The signature is the MD5-with-RSA signature of content under the log key.
     */
    fun isSignatureValid(content: String, signature: String?): Boolean {
        if (signature.isNullOrEmpty()) return false
        return try {
            RSAUtil.rsaVerifyMd5(content, RSAUtil.loadPublicKey(RSAUtil.LOG_RSA_PUBLIC_KEY), signature)
        } catch (e: Exception) {
            Log.e(TAG, "verify signature failed: ${e.message}")
            false
        }
    }

    /**
     * A request is valid for validMinutes from its timestamp (either side, for clock skew).
     */
    fun isTimeValid(originalTimestamp: Long, validMinutes: Int): Boolean {
        if (originalTimestamp <= 0) return false
        return abs(System.currentTimeMillis() - originalTimestamp) <= validMinutes * 60 * 1000L
    }

    fun reportStatus(status: Status, success: Boolean) {
        Log.i(TAG, "retrieval $retrievalId: ${status.name}, success=$success")
        AnalyticsUtils.trackEvent(
            "REQUEST", "upload_log_by_sdk", AnalyticParams.commonParams()
                .addExt("idType", idType)
                .addExt("userId", userId)
                .addExt("retrievalId", retrievalId)
                .addExt("status", status.code)
                .addExt("success", success)
        )
    }

    fun reportStatusToMiLog(status: Int) {
        val known = Status.values().firstOrNull { it.code == status }
        if (known != null) {
            reportStatus(known, status == Status.WRITE_TO_MARKET_FINISH.code)
        } else {
            Log.w(TAG, "retrieval $retrievalId: unknown status $status")
        }
    }

    /**
     * Collects the logs (the market's and those other apps wrote into its log folder) into a zip
     * and hands it to the log SDK to upload.
     */
    fun uploadThirdPartyLog() {
        val zipFile = zipMarketLogFiles(getLogDirPath())
        if (zipFile == null) {
            reportStatus(Status.NO_LOG_FILE, false)
        } else {
            reportStatus(Status.UPLOAD_READY, MiLogUploader.upload(zipFile))
        }
    }
}
