/*
 * Holds a process-wide JSON snapshot of user summary counts and adjusts its subscribe,
 * download-record and favourite counters by deltas, posting a MineSummaryEventBean on the event
 * bus after each stored change so listeners can refresh. All three updaters follow one pattern,
 * share the companion's lock, and do nothing until userInfoJSONObject has been assigned.
 */
package com.xiaomi.appuniverse.business_ui.main.mine.vm

import android.annotation.SuppressLint

import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

import org.json.JSONObject

class MineViewState {

    companion object {
        const val TAG = "MineViewState"

        /**
         * Shared mutable state; the record functions change it in place and stay no-ops while it
         * is null.
         */
        var userInfoJSONObject: JSONObject? = null

        /**
         * 数据记录到全局对象中
         */
        @SuppressLint("LongLogTag")
        @Synchronized
        fun recordSubscribe(number: Int) {
            try {
                val jsonObject = userInfoJSONObject ?: return
                // A missing key reads as -1, so a delta of 1 stores 0, while an existing value of
                // 3 with a delta of -1 stores 2.
                val subscribeNum = jsonObject.optInt("subscribeNum", -1) + number
                //结果小于0时不记录。
                if (subscribeNum < 0) {
                    // No event is posted on this path either, e.g. value 0 with delta -1.
                    return
                }
                jsonObject.put("subscribeNum", subscribeNum)
                EventBusWrapper.post(MineSummaryEventBean())
            } catch (e: Exception) {
                // Failures are swallowed after logging.
                Log.i(TAG, "recordSubscribe error $userInfoJSONObject")
            }
        }

        /**
         * 数据记录到全局对象中
         */
        @SuppressLint("LongLogTag")
        @Synchronized
        fun recordInstallRecord(number: Int) {
            try {
                val jsonObject = userInfoJSONObject ?: return
                val downloadRecordNum = jsonObject.optInt("downloadRecordNum", -1) + number
                //结果小于0时不记录。
                if (downloadRecordNum < 0) {
                    return
                }
                jsonObject.put("downloadRecordNum", downloadRecordNum)
                EventBusWrapper.post(MineSummaryEventBean())
            } catch (e: Exception) {
                Log.i(TAG, "recordSubscribe error $userInfoJSONObject")
            }
        }

        /**
         * 数据记录到全局对象中
         */
        @SuppressLint("LongLogTag")
        @Synchronized
        fun recordFavourite(number: Int) {
            try {
                val jsonObject = userInfoJSONObject ?: return
                val downloadRecordNum = jsonObject.optInt("favoriteNum", -1) + number
                //结果小于0时不记录。
                if (downloadRecordNum < 0) {
                    return
                }
                jsonObject.put("favoriteNum", downloadRecordNum)
                EventBusWrapper.post(MineSummaryEventBean())
            } catch (e: Exception) {
                Log.i(TAG, "recordSubscribe error $userInfoJSONObject")
            }
        }
    }
}
