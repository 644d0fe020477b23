/*
 * Receives trace-event intents, reads a JSON array of events from a string extra, and reports each
 * named event through OneTrackAnalyticUtils.trackEvent. onHandleIntent acts only on
 * ACTION_TRACE_EVENT and passes the intent to handleAction. handleAction calls
 * getDesktopEventInfo, which hands a non-empty extra to parserEventList for Moshi parsing, and
 * then passes the result to traceEvent. Each stage logs a failure and returns null or stops,
 * instead of throwing.
 */
package com.xiaomi.appuniverse.service

import android.content.Intent
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.util.Log

class DesktopOperateIconService : ForegroundIntentService(TAG) {

    companion object {
        private const val TAG = "DesktopOperateIconService"
        private const val EXTRA_EVENT_LIST = "android.intent.extra.event_list"
        private const val ACTION_TRACE_EVENT = "com.miui.home.action.trace_event"
    }

    /**
     * Returns null when the extra is absent, empty or unparseable, or when reading it throws.
     */
    private fun getDesktopEventInfo(intent: Intent): List<DesktopOperateIconTraceEvent>? {
        try {
            val eventStr = intent.getStringExtra(EXTRA_EVENT_LIST)
            if (eventStr != null) {
                Log.i(TAG, "Extra desktop event info is ：$eventStr")
                if (eventStr.isNotEmpty()) {
                    return parserEventList(eventStr)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "intent.getStringExtra error ! " + e.message)
        }
        return null
    }

    private fun handleAction(intent: Intent) {
        val list = getDesktopEventInfo(intent)
        if (list.isNullOrEmpty()) {
            Log.i(TAG, "Receive event list is null or empty")
            return
        }
        traceEvent(list)
    }

    private fun parserEventList(eventStr: String): List<DesktopOperateIconTraceEvent>? {
        try {
            // Moshi needs the full List<DesktopOperateIconTraceEvent> type to build a list
            // adapter, and a new Moshi instance is built on each call. For example,
            // [{"eventName":"a"}] yields one event whose eventParams is null.
            val type = Types.newParameterizedType(List::class.java, DesktopOperateIconTraceEvent::class.java)
            val adapter = Moshi.Builder().build().adapter<List<DesktopOperateIconTraceEvent>>(type)
            return adapter.fromJson(eventStr)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "parserEventList error ! " + e.message)
        }
        return null
    }

    private fun traceEvent(list: List<DesktopOperateIconTraceEvent>?) {
        if (list == null) return
        // The catch wraps the whole loop, so an exception from one item stops the items after it.
        try {
            // Events with a null eventName are skipped.
            list.forEach { item ->
                item.eventName?.let { name ->
                    val params = hashMapOf<String, Any>()
                    // ref is set before the event's own params are merged, so an eventParams entry
                    // named ref overrides it.
                    params["ref"] = "miui_desktop"
                    item.eventParams?.let { params.putAll(it) }
                    OneTrackAnalyticUtils.trackEvent(name, params)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "traceEvent error ! " + e.message)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) return
        Log.i(TAG, "receive intent $intent")
        // Any other action is only logged.
        when (intent.action) {
            ACTION_TRACE_EVENT -> {
                handleAction(intent)
            }
        }
    }
}
