/*
 * Decides whether an ongoing notification should show now, and how many milliseconds remain until
 * the next edge of a weekly window set by beginTime and endTime. Each time string is read as a day
 * digit at index 0, hours at indexes 2–3 and minutes at 4–5, then packed into an integer of form
 * dHHMM. The current moment is packed the same way, with Monday as 1 and Sunday as 7, so plain
 * integer comparison orders moments within a Monday-start week. A window whose begin is not before
 * its end never shows, and getTargetTime returns -1 for it. Parse failures are logged and yield
 * -1, "" or 0 rather than throwing.
 */
package com.xiaomi.appuniverse.model

import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.TimeUtils

import java.util.Calendar

class OngoingNotificationSwitchConfig {
    var enableAutoShowOngoingNotification = true
    var beginTime: String = ""
    var endTime: String = ""

    /**
     * The parts are joined as text, not added, so "3-0915" gives "3"+"09"+"15" = 30915; a result
     * that is not numeric gives -1.
     */
    private fun getConfigDateInWeek(time: String): Int {
        return try {
            val result = getDayInWeek(time).toString() + getHourOfDayStr(time) + getMinOfHourStr(time)
            result.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.i(TAG, e.toString())
            -1
        }
    }

    private fun getCurrentDateInWeek(): Int {
        return try {
            val calendar = Calendar.getInstance()

            // Calendar numbers Sunday 1 and Monday 2, so this maps Monday to 1 through Saturday to
            // 6 and Sunday to 7, matching the config day digit.
            var currentDayInWeek = if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                7
            } else {
                calendar.get(Calendar.DAY_OF_WEEK) - 1
            }

            val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
            val minOfHour = calendar.get(Calendar.MINUTE)
            // Zero padding keeps the dHHMM width equal to the config values; Tuesday 9:05 gives
            // 20905.
            val min = if (minOfHour < 10) {
                "0$minOfHour"
            } else {
                minOfHour.toString()
            }
            val hour = if (hourOfDay < 10) {
                "0$hourOfDay"
            } else {
                hourOfDay.toString()
            }
            val result = currentDayInWeek.toString() + hour + min
            result.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.i(TAG, e.message)
            -1
        }
    }

    private fun getDayInWeek(time: String): Int {
        return try {
            time.substring(0, 1).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.i(TAG, e.message)
            -1
        }
    }

    private fun getHourOfDay(time: String): Int {
        return try {
            // The character at index 1 is skipped; only indexes 2–3 hold the hour.
            time.substring(2, 4).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.i(TAG, e.message)
            -1
        }
    }

    private fun getHourOfDayStr(time: String): String {
        return try {
            time.substring(2, 4)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.i(TAG, e.message)
            ""
        }
    }

    private fun getMinOfHour(time: String): Int {
        return try {
            time.substring(4, 6).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.i(TAG, e.message)
            -1
        }
    }

    private fun getMinOfHourStr(time: String): String {
        return try {
            time.substring(4, 6)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.i(TAG, e.message)
            ""
        }
    }

    private fun isInShowTime(): Boolean {
        Log.i(TAG, " beginTime $beginTime")
        Log.i(TAG, " endTime $endTime")
        // A missing bound means the notification is never shown.
        if (TextUtils.isEmpty(beginTime)) {
            Log.i(TAG, " beginTime isEmpty")
            return false
        }
        if (TextUtils.isEmpty(endTime)) {
            Log.i(TAG, " endTime isEmpty")
            return false
        }
        var beginDate: Int
        var endDate: Int
        var currentDate: Int
        try {
            beginDate = getConfigDateInWeek(beginTime)
            endDate = getConfigDateInWeek(endTime)
            currentDate = getCurrentDateInWeek()
            Log.i(TAG, "beginTime =  $beginTime    beginDate = $beginDate")
            Log.i(TAG, "endTime =  $endTime    endDate = $endDate")
            Log.i(TAG, "currentDate = $currentDate")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.i(TAG, e.message)
            return false
        }
        // A window that wraps past Sunday, or has zero length, counts as not showing.
        return if (beginDate >= endDate) {
            false
        } else {
            // The window is shown from begin (inclusive) up to end (exclusive); with begin 10900
            // and end 11800, a current value of 11000 shows and 11800 does not.
            currentDate >= beginDate && (currentDate == beginDate || currentDate < endDate)
        }
    }

    fun needShowOngoingNotification(): Boolean {
        // Both the switch and the time window must hold.
        return enableAutoShowOngoingNotification && isInShowTime()
    }

    /**
     * True only when begin sorts strictly before end in the dHHMM encoding.
     */
    fun isConfigDateEffective(): Boolean {
        return getConfigDateInWeek(beginTime) < getConfigDateInWeek(endTime)
    }

    /**
     * 获取剩余的毫秒数
     */
    fun getTargetTime(): Long {
        var targetTime = 0L
        return try {
            val current: Int
            val calendar = Calendar.getInstance()
            // Uses the same Monday = 1 … Sunday = 7 mapping as getCurrentDateInWeek, so current
            // can be compared with the config day digits.
            current = if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) 7 else calendar.get(Calendar.DAY_OF_WEEK) - 1

            val beginDay = getDayInWeek(beginTime)
            val endDay = getDayInWeek(endTime)
            val beginHour = getHourOfDay(beginTime)
            val endHour = getHourOfDay(endTime)
            val beginMin = getMinOfHour(beginTime)
            val endMin = getMinOfHour(endTime)

            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val min = calendar.get(Calendar.MINUTE)
            val beginDate = getConfigDateInWeek(beginTime)
            val endDate = getConfigDateInWeek(endTime)
            val currentDate = getCurrentDateInWeek()

            // Same rule as isInShowTime: an inverted or empty window returns -1.
            if (beginDate >= endDate) {
                return -1
            }
            val time = System.currentTimeMillis()
            // Before the window: if begin falls on a later day, the result is the value of
            // remainTimeOfToday, plus 1000 ms, plus the whole days in between, plus begin's offset
            // into its day. Otherwise begin is later today; now 08:50 and begin 09:30 give 3 600
            // 000 − 1 200 000 = 2 400 000 ms.
            if (currentDate < beginDate) {
                // 当前时间小于开始时间
                if (current < beginDay) {
                    // 当前时间小于本周开始时间
                    return TimeUtils.remainTimeOfToday(time) + 1000 + (beginDay - current - 1) * 86400000L + beginHour * 3600000L + beginMin * 60000L
                } else {
                    // 开始时间在今天
                    return (beginHour - hour) * 3600000L + (beginMin - min) * 60000L
                }
            }
            // Inside the window, the same arithmetic is aimed at the end time instead of the begin
            // time.
            if (currentDate < endDate) {
                // 当前时间大于开始时间但小于结束时间
                if (current < endDay) {
                    // 当前时间小于本周结束时间
                    return TimeUtils.remainTimeOfToday(time) + 1000 + (endDay - current - 1) * 86400000L + endHour * 3600000L + endMin * 60000L
                } else {
                    // 结束时间在今天
                    return (endHour - hour) * 3600000L + (endMin - min) * 60000L
                }
            }
            // 当前时间大于结束时间小于下周开始时间
            targetTime = (7 - current) * 86400000L + (beginDay - 1) * 86400000L + beginHour * 3600000L + beginMin * 60000L
            // This adds to the previous line's next-week days. For Friday 20:00 with begin Monday
            // 09:00, that is 2 days + 9 h, plus remainTimeOfToday and 1000 ms.
            targetTime += TimeUtils.remainTimeOfToday(time) + 1000
            targetTime
        } catch (e: Exception) {
            e.printStackTrace()
            Log.i(TAG, e.message)
            // Any exception during the computation yields 0 remaining milliseconds.
            0
        }
    }

    companion object {
        const val TAG = "OngoingNotificationSwitchConfig"
    }
}
