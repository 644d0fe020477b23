/*
 * Measures how long a fragment page stays visible and posts "request" and "view" exit events with
 * that duration on a background task when the page is stopped, deselected from its tab or hidden.
 * Lifecycle callbacks keep the started flag and the stop bit. An idle handler on the creating
 * thread's message queue polls the fragment's selected and hidden state and turns each change into
 * a show-time record or an exit check. Exit reasons build up as bits in exitState, are read once
 * when an event is built, then cleared. The observer also holds coroutine jobs and cancels them on
 * destroy.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

import android.os.Looper
import android.os.MessageQueue
import android.os.SystemClock

import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.ICachedView
import com.xiaomi.appuniverse.business_ui.detail.BaseReviewsFragment
import com.xiaomi.appuniverse.business_ui.detail.CommentEditFragment
import com.xiaomi.appuniverse.business_ui.detail.DetailCommentFragment
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.base.INativeFragmentInTab
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.BaseLifeCycleObserver
import com.xiaomi.appuniverse.ui.IFragmentInTab
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils

import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.HashSet

import kotlinx.coroutines.Job

class BaseFragmentObserver(val fragment: BaseFragment) : BaseLifeCycleObserver() {

    /**
     * Elapsed-realtime millis of the last show while started and selected; reset to zero once a
     * "view" event is sent, so the next view needs a new show.
     */
    private var showTime = 0L
    private var isStart = false
    /**
     * Starts true so a fragment that is visible on the first idle pass counts as becoming unhidden
     * and records a show time.
     */
    private var lastHiddenState = true
    /**
     * Starts false so a page that is selected on the first idle pass triggers
     * notifySelectedChanged(true).
     */
    private var lastSelectedState = false
    private var exitState = INVALID_VALUE
    private val idleHandler = PageExitIdleHandler(this)
    private var corJobSet: HashSet<Job>? = null

    /**
     * Creates the set lazily under the observer's lock and returns this so calls can be chained.
     */
    fun addJob(coroutinesJob: Job): BaseFragmentObserver {
        synchronized(this) {
            corJobSet = corJobSet ?: HashSet()
            corJobSet!!.add(coroutinesJob)
        }
        return this
    }

    override fun onCreate() {
        super.onCreate()
        // onDestroy removes the handler through Looper.myQueue() again, so both callbacks must run
        // on the same thread for the removal to match.
        Looper.myQueue().addIdleHandler(idleHandler)
    }

    override fun onDestroy() {
        super.onDestroy()
        removeAllJobs()
        Looper.myQueue().removeIdleHandler(idleHandler)
    }

    override fun onStart() {
        super.onStart()
        isStart = true
        tryRecordShowTime()
    }

    override fun onStop() {
        super.onStop()
        isStart = false
        exitState = exitState or STATE_STOP
        // The stop only counts when the page is visible and selected.
        tryHandlePageExitEvent(true, false, false)
    }

    private fun check(state: Int, value: Int): Boolean {
        // Example: state 0x05 and value 0x04 give 0x04 == 0x04, which is true.
        return state and value == value
    }

    private fun handleExitEvent(): String {
        // Priority is STOP, then UNSELECTED, then HIDDEN; exitState 0x06 gives "UNSELECTED".
        return when {
            check(exitState, STATE_STOP) -> ExitType.STOP.name
            check(exitState, STATE_UNSELECTED) -> ExitType.UNSELECTED.name
            check(exitState, STATE_HIDDEN) -> ExitType.HIDDEN.name
            else -> ExitType.OTHER.name
        }
    }

    private fun tryHandlePageExitEvent(isStop: Boolean, isUnSelected: Boolean, isHidden: Boolean) {
        // Pages that opt out discard any bits they have collected.
        if (!fragment.needTrackPageExitEvent()){
            exitState = INVALID_VALUE
            return
        }

        val canStop = isStop && !fragment.isHidden && isCurrentFragmentSelected
        // A deselection is reported only while the page is started.
        val canUnSelected = isUnSelected && isStart
        if (canStop || canUnSelected || isHidden) {
            val now = SystemClock.elapsedRealtime()
            var during = now - showTime
            // Cap the reported duration at ten minutes
            if (during > 600000L) {
                // Example: showTime 5000 and now 700000 give 695000, which is capped to 600000.
                during = 600000L
            }
            trackPageExitEventAsync(during, "request")
            // && binds tighter than ||, so the fragment's waiver alone sends a view even when
            // showTime is zero. Otherwise a show time must exist and the page must have been
            // visible for more than one second.
            if (showTime != 0L && during > 1000L || fragment.isViewNotNeedWaitOneSecond) {
                showTime = 0L
                trackPageExitEventAsync(during, "view")
            }
        } else {
            // A trigger that does not qualify drops its bits so they cannot decide a later exit
            // type.
            exitState = INVALID_VALUE
        }
    }

    private fun trackPageExitEventAsync(during: Long, eventName: String) {
        // Without a page RefInfo nothing is sent and exitState is left as it is.
        val refInfo = pageRefInfo ?: return
        checkNativeSearchResultFragmentSubRef(eventName, refInfo)
        OneTrackAnalyticUtils.addAssetListParams(refInfo)
        // The reason is read on the calling thread before the async task runs, and the bits are
        // then cleared.
        val exitType: String = handleExitEvent()
        val useSourceParams: Boolean = useSourceOneTrackParams(fragment)
        val oneTrackPageTitle = fragment.oneTrackPageTitle
        ThreadUtils.runInAsyncTask(PageExitEventTask(eventName, refInfo, during, exitType, useSourceParams, oneTrackPageTitle))
        exitState = INVALID_VALUE
    }

    private fun checkNativeSearchResultFragmentSubRef(eventName: String, refInfo: RefInfo) {
        if (eventName.equals("view")) {
            // For fragments that are not NativeSearchResultFragment the value passed is null.
            refInfo.addLocalOneTrackParams("item_name", (fragment as? NativeSearchResultFragment)?.oneTrackSubRef)
        }
    }

    private val pageRefInfo: RefInfo?
        private get() = when (fragment) {
            is INativeFragmentContext<*> -> fragment.pageRefInfo
            is ICachedView<*, *> -> fragment.pageRefInfo
            else -> null
        }

    private fun useSourceOneTrackParams(fragment: BaseFragment): Boolean {
        // Comment and review fragments leave out the source OneTrack params.
        return !(fragment is DetailCommentFragment || fragment is BaseReviewsFragment || fragment is CommentEditFragment)
    }

    /**
     * The constructor string is not stored; events carry the enum name, such as "STOP".
     */
    enum class ExitType(value: String) {
        STOP("stop"), UNSELECTED("unSelected"), HIDDEN("hidden"), OTHER("other");
    }

    class PageExitIdleHandler(pageExitObserver: BaseFragmentObserver) : MessageQueue.IdleHandler {
        private val pageExitObserverRef: WeakReference<BaseFragmentObserver>
        override fun queueIdle(): Boolean {
            pageExitObserverRef.get()?.tryNotifySelectedChanged()
            pageExitObserverRef.get()?.tryNotifyHiddenChanged()
            // Returning true keeps the handler registered, so it runs each time the queue goes
            // idle. The weak reference means the queue does not keep the observer alive.
            return true
        }

        init {
            pageExitObserverRef = WeakReference(pageExitObserver)
        }
    }

    private fun tryNotifyHiddenChanged() {
        val hidden = fragment.isHidden
        if (lastHiddenState != hidden) {
            // Flipping the stored state equals assigning hidden here, because the two values
            // differ.
            lastHiddenState = !lastHiddenState
            notifyHiddenChanged(lastHiddenState)
        }
    }

    private fun notifyHiddenChanged(hidden: Boolean) {
        if (hidden) {
            exitState = exitState or STATE_HIDDEN
            tryHandlePageExitEvent(false, false, true)
        } else {
            tryRecordShowTime()
        }
    }

    private fun tryNotifySelectedChanged() {
        val selected = isCurrentFragmentSelected
        if (lastSelectedState != selected) {
            lastSelectedState = !lastSelectedState
            notifySelectedChanged(lastSelectedState)
        }
    }

    private val isCurrentFragmentSelected: Boolean
        get() {
            return when {
                fragment is INativeFragmentInTab -> fragment.isTabSelected()
                // Fragments outside tabs always count as selected.
                fragment is IFragmentInTab -> fragment.isTabSelected
                else -> true
            }
        }

    private fun notifySelectedChanged(selected: Boolean) {
        if (selected) {
            tryRecordShowTime()
        } else {
            exitState = exitState or STATE_UNSELECTED
            tryHandlePageExitEvent(false, true, false)
        }
    }

    private fun tryRecordShowTime() {
        // Uses the last polled selection, so onStart on a tab that is not selected records nothing
        // until it becomes selected.
        if (lastSelectedState && isStart) {
            showTime = SystemClock.elapsedRealtime()
            Log.d(TAG, "showTime=$showTime")
        }
    }

    fun removeAllJobs() {
        // Cancels each job and drops the set; a later addJob starts a new one.
        corJobSet?.let { jobSet ->
            for (job in jobSet) {
                job.cancel()
            }
            jobSet.clear()
        }
        corJobSet = null
    }

    class PageExitEventTask(
            private val eventName: String,
            val refInfo: RefInfo,
            private val during: Long,
            private val exitType: String,
            private val useSourceOneTrackParams: Boolean,
            private val oneTrackPageTitle: String) : Runnable {
        override fun run() {
            trackPageExitEvent()
        }

        private fun trackPageExitEvent() {
            val params: MutableMap<String, Any> = HashMap()
            // Source params are merged after item_type and exit_type, so they can override those
            // keys, but not duration or page_title.
            params["item_type"] = "page"
            params["exit_type"] = exitType
            if (useSourceOneTrackParams) {
                val sourceOneTrackParams = refInfo.sourceOneTrackParamsAsMap
                sourceOneTrackParams?.let { params.putAll(it) }
            }
            params["duration"] = during
            params["page_title"] = oneTrackPageTitle
            if (eventName == "request") {
                // Only "request" events carry this result marker.
                params["request_result"] = "exit_fragment_page"
            }
            OneTrackAnalyticUtils.trackEvent(eventName, params, refInfo)
        }

    }

    companion object {
        private val TAG = "PageExitObserver"
        /**
         * Single-bit flags OR-ed into exitState; INVALID_VALUE means no reason has been recorded.
         */
        private const val STATE_STOP = 0x01
        private const val STATE_UNSELECTED = 0x02
        private const val STATE_HIDDEN = 0x04
        private const val INVALID_VALUE = 0x00
    }

}
