/*
 * Receives a broadcast carrying a log-upload status and checks it on a background task. The checks
 * run in order: the signature over retrievalId, pkgName and originalTimestamp, then the
 * timestamp's age, then whether a status code is present. The first failed check reports a failure
 * status and stops. A valid WRITE_TO_MARKET_FINISH status is reported and followed by a
 * third-party log upload. Any other valid status is only reported.
 */
package com.xiaomi.appuniverse.business_core.push.mi_push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils

class PushUploadLogBySdkReceiver : BroadcastReceiver() {
    companion object {
        const val TAG = "PushUploadLogBySdkReceiver"
        /**
         * Default for a missing status extra, so an absent code can be told apart from a real one.
         */
        const val NO_STATUS = -1983764
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return

        // The checks and the upload run off the main thread that delivers broadcasts.
        ThreadUtils.runInAsyncTask(Runnable {
            val idType = intent.getStringExtra("idType")
            val userId = intent.getStringExtra("userId")
            val retrievalId = intent.getStringExtra("retrievalId")
            val status = intent.getIntExtra("status", NO_STATUS)
            val pkgName = intent.getStringExtra("pkgName")
            val signature = intent.getStringExtra("signature")
            val originalTimestamp = intent.getLongExtra("originalTimestamp", -1)
            val uploadLogBySdkProcessor = PushUploadLogBySdkProcessor(
                idType, userId, retrievalId
            )
            // The signed text joins the fields with underscores: retrievalId r1, pkgName com.a and
            // timestamp 1000 give "r1_com.a_1000". A missing string extra appears as "null" and a
            // missing timestamp as -1.
            if (!uploadLogBySdkProcessor.isSignatureValid(
                    "${retrievalId}_${pkgName}_${originalTimestamp}",
                    signature
                )
            ) {
                Log.e(TAG, "invalid signature!")
                uploadLogBySdkProcessor.reportStatus(
                    PushUploadLogBySdkProcessor.Companion.Status.BAD_PARAMETERS, false
                )
                return@Runnable
            }
            if (!uploadLogBySdkProcessor.isTimeValid(originalTimestamp, 90)) {
                Log.e(TAG, "Time expired!")
                uploadLogBySdkProcessor.reportStatus(
                    PushUploadLogBySdkProcessor.Companion.Status.TIME_EXPIRED, false
                )
                return@Runnable
            }
            if (status == NO_STATUS) {
                Log.e(TAG, "no status code in intent!")
                uploadLogBySdkProcessor.reportStatus(
                    PushUploadLogBySdkProcessor.Companion.Status.BAD_PARAMETERS, false
                )
                return@Runnable
            }
            when (status) {
                PushUploadLogBySdkProcessor.Companion.Status.WRITE_TO_MARKET_FINISH.code -> {
                    uploadLogBySdkProcessor.reportStatusToMiLog(status)
                    uploadLogBySdkProcessor.uploadThirdPartyLog()
                }
                else -> {
                    uploadLogBySdkProcessor.reportStatusToMiLog(status)
                }
            }
        })
    }
}
