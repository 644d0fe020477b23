/*
 * Turns a calendar push message into a device calendar event and reports the outcome to analytics.
 * processMessage hands the work to an executor. With calendar permission, insertCalendar reads the
 * event fields and third-party link fields from extras, then adds the event only if no matching
 * one exists. Without permission nothing is written. Every path ends in trackEvent with a success
 * or fail flag.
 */
package com.xiaomi.appuniverse.business_core.push.mi_push

import android.net.Uri

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.business_core.push.mi_push.base.PushMessageProcessor
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.util.CalendarUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadExecutors
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.TimeUtils

class PushCalendarProcessor : PushMessageProcessor() {

	companion object {
		const val TAG = "CalendarProcessor"

		/**
		 * Written as receive_result; the success value is used only when addCalendarEvent reports
		 * that a new event was added.
		 */
		const val VALUE_RECEIVE_SUCCESS = "calendar_create_success"
		const val VALUE_RECEIVE_FAIL = "calendar_create_fail"
	}

	private fun insertCalendar() {
		val appId: String? = extras["appId"]
		val title: String? = extras["title"]
		val description: String? = extras["description"]
		val startTime: String? = extras["startTime"]
		val endTime: String? = extras["endTime"]
		// allDay is false when the extra is absent. String.toBoolean returns true only for "true",
		// ignoring case, so any other text also gives false.
		val allDay: Boolean = extras["allDay"]?.let {
			try {
				it.toBoolean()
			} catch (e: NumberFormatException) {
				Log.e("KtExtension", "toBooleanWithSafe catch exception= $e")
				null
			}
		} ?: false
		val thirdPartyIntentText: String? = extras["thirdPartyIntentText"]
		val thirdPartyIntentData: String? = extras["thirdPartyIntentData"]
		val pkgName: String? = Uri.parse(thirdPartyIntentData)?.getQueryParameter("id")
		val thirdPartyIntentPackageName: String? = extras["thirdPartyIntentPackageName"]

		val calendarEvent = CalendarUtils.CalendarEvent(
			appId,
			title,
			description,
			TimeUtils.string2millis(startTime),
			TimeUtils.string2millis(endTime),
			allDay,
		)
		val thirdParty = CalendarUtils.ThirdParty(
			thirdPartyIntentText,
			thirdPartyIntentData,
			thirdPartyIntentPackageName,
		)

		// An already existing matching event counts as a failed creation, so the event is neither
		// added twice nor reported as success.
		val isCalendarCreated = if (CalendarUtils.isCalendarEventExist(AppGlobals.getContext(), calendarEvent, thirdParty)) {
			false
		} else {
			CalendarUtils.addCalendarEvent(AppGlobals.getContext(), calendarEvent, thirdParty)
		}
		trackEvent(appId, pkgName, isCalendarCreated)
	}

	/**
	 * Every call sends a "receive" event; launch_ref and item_name get the same fixed value for
	 * all calendar pushes.
	 */
	fun trackEvent(appId: String?, pkgName: String?, receiveResult: Boolean) {
		val trackProperties: HashMap<String, Any?> = HashMap()
		trackProperties["item_id"] = appId
		trackProperties["package_name"] = pkgName
		trackProperties["receive_result"] = if (receiveResult) VALUE_RECEIVE_SUCCESS else VALUE_RECEIVE_FAIL
		trackProperties["launch_ref"] = "subscribe_push_calendar"
		trackProperties["item_name"] = "subscribe_push_calendar"
		trackProperties["item_type"] = "push"

		OneTrackAnalyticUtils.trackEvent("receive", trackProperties)
	}

	override fun processMessage() {
		try {
			// The permission check, the calendar query and the insert all run on
			// ThreadExecutors.EXECUTOR_SERIAL, not on the calling thread.
			ThreadUtils.runOnExecutor({
				if (CalendarUtils.checkCalendarPermission()) {
					insertCalendar()
				} else {
					// This repeats the appId and package name derivation from insertCalendar, so
					// the failure report carries the same fields as a real attempt.
					val thirdPartyIntentData: String? = extras["thirdPartyIntentData"]
					val pkgName: String? = Uri.parse(thirdPartyIntentData)?.getQueryParameter("id")
					val appId: String? = extras["appId"]
					trackEvent(appId, pkgName, false)
				}
			}, ThreadExecutors.EXECUTOR_SERIAL)
		} catch (e: Exception) {
			Log.e(TAG, e.message, e)
		}
	}
}
