/*
 * Shows a notification that opens LocalAppsActivity, using push data cached in preferences, and
 * keeps the next show scheduled. tryDoWork shows the cached data only when the job started the
 * service. It then always fetches new data in the background. The server response schedules the
 * next job through UninstallPushScheduler.schedule and replaces the cached copy, so each show uses
 * data fetched on an earlier run.
 */
package com.xiaomi.appuniverse.business_core.push.uninstall

import android.app.Notification
import android.content.Intent

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.analytics.onetrack.UpdateTrackUtil
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.service.WaitAndRetryService
import com.xiaomi.appuniverse.ui.LocalAppsActivity
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.NotificationUtils
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.SizeUnit

import java.util.Calendar

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class UninstallPushService : WaitAndRetryService() {
    private fun getLocalPushData(): String? {
        return PrefUtils.getString(UninstallPushScheduler.PREF_PUSH_DATA, null)
    }

    private fun getServerPushData(): String? {
        val defaultScope = GlobalScope
        // The coroutine outlives this call: null is returned before the request finishes, so
        // callers cannot use the return value.
        defaultScope.launch {
            try {
                val param = mutableMapOf<String, Any>()
                val response = CoroutineRepository.getUninstallPushResponse(param) as JSONObject
                // Scheduling runs before saving, so a time string that getTargetTime cannot parse
                // throws here. The error is logged below and the old cached data stays.
                trySchedule(response)
                PrefUtils.setString(UninstallPushScheduler.PREF_PUSH_DATA, response.toString())
            } catch (e: Exception) {
                Log.e(UninstallPushScheduler.TAG, e)
            }
        }
        return null
    }

    private fun getTargetTime(pushData: JSONObject): Long {
        val timeStamp = pushData.optString(UninstallPushScheduler.KEY_TIME)
        // The first character is a day digit, the second is skipped, and HHmm follows. The % 7 + 1
        // maps digit d to Calendar numbering, where Sunday is 1: 1 becomes 2, Monday, and 7
        // becomes 1, Sunday.
        val targetWeekDay = timeStamp.substring(0, 1).toInt() % 7 + 1
        val hour = timeStamp.substring(2, 4).toInt()
        val minute = timeStamp.substring(4, 6).toInt()
        val curCalendar = Calendar.getInstance()
        var interval = targetWeekDay - curCalendar.get(Calendar.DAY_OF_WEEK)
        // A target day that is today or earlier in the week moves to next week, so the offset is
        // always 1 to 7 days. Example: "3x2015" on a Wednesday gives targetWeekDay 4 and interval
        // 0. The interval becomes 7, so the result is 20:15 next Wednesday.
        if (interval <= 0) {
            interval += 7
        }
        curCalendar.set(Calendar.HOUR_OF_DAY, hour)
        curCalendar.set(Calendar.MINUTE, minute)
        // Only the hour and minute are set on today's date; the day offset is added below in
        // milliseconds.
        val timeMillis = curCalendar.timeInMillis
        return timeMillis + interval * 24 * 60 * 60 * 1000L
    }

    private fun trySchedule(pushData: JSONObject?) {
        if (pushData != null) {
            val targetTime = getTargetTime(pushData)
            UninstallPushScheduler.schedule(targetTime)
        }
    }

    private fun showUninstallPush(title: String, body: String) {
        val intent = Intent(AppGlobals.getContext(), LocalAppsActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("extra_home", true)
            putExtra("pageRef", UninstallPushScheduler.REF)
        }
        NotificationUtils.newBuilder()
            .setIntent(intent, 9)
            .setTitle(title)
            .setBody(body)
            .setNotificationTag("auto_push_uninstall")
            .setPriority(Notification.PRIORITY_MAX)
            .setFloat(true)
            .show()
        val params = HashMap<String, Any>()
        params["oneTrackRef"] = UninstallPushScheduler.REF
        params["item_name"] = UninstallPushScheduler.REF
        params["item_type"] = "push"
        UpdateTrackUtil.trackPush("receive", params)
    }

    private fun tryShowUninstallPush(localData: String) {
        try {
            if (!UninstallPushScheduler.canShowUninstallPush()) {
                return
            }
            val totalSpace = SizeUnit.getTotalMemorySpace().toFloat()
            val freeSpace = SizeUnit.getAvailableSpace().toFloat()
            // The push is skipped when more than 90% of space is free. Example: 95 free of 100
            // gives 0.95 and returns; 50 of 100 gives 0.5 and the push is shown.
            if (freeSpace * 1.0f / totalSpace > 0.9f) {
                return
            }
            // Malformed cached JSON throws and is only logged, so nothing is shown until a later
            // fetch replaces the data.
            val pushData = JSONObject(localData)
            val title = pushData.optString(UninstallPushScheduler.KEY_TITLE)
            val body = pushData.optString(UninstallPushScheduler.KEY_CONTENT)
            showUninstallPush(title, body)
        } catch (e: Exception) {
            Log.e(UninstallPushScheduler.TAG, e)
        }
    }

    override fun getLogTag(): String {
        return UninstallPushScheduler.TAG
    }

    override fun tryDoWork(intent: Intent?): Boolean {
        // Only the job entry shows a notification. The app_start entry only refreshes the data and
        // the schedule.
        if (UninstallPushScheduler.ENTER_TYPE_JOB == intent?.getStringExtra(UninstallPushScheduler.KEY_ENTER_TYPE)) {
            getLocalPushData()?.let { tryShowUninstallPush(it) }
        }
        getServerPushData()
        return false
    }
}
