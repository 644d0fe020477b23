/*
 * Reports exposure events for the terms strip once scrolling settles. Each scroll-state change
 * cancels any pending report, and an idle state schedules exposureRunnable after 800 ms, so rapid
 * scrolling yields one report per pause. tryNotifyExposureEvent schedules the same runnable
 * directly. The runnable checks that the strip is actually on screen, then sends one expose event
 * per visible position, merging the activity's page parameters with the optional params map.
 */
package com.xiaomi.appuniverse.business_ui.search.view.filterword

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils

import java.util.HashMap

class TermsRecycleViewExposureHelper(
    private val termsSelectionView: TermsSelectionView,
    private val nativeFeedFragment: NativeFeedFragment,
    private val params: Map<String, Any?>? = null
) : RecyclerView.OnScrollListener() {
    private val exposureRunnable = Runnable {
        trackVisibleViewsExposureEvent(termsSelectionView)
    }

    private fun trackVisibleViewsExposureEvent(termsSelectionView: TermsSelectionView) {
        // All three checks must pass: VISIBLE alone does not cover a hidden ancestor, and
        // getGlobalVisibleRect returns false when no part of the view is on screen.
        if (termsSelectionView.visibility == View.VISIBLE && termsSelectionView.isShown && termsSelectionView.getGlobalVisibleRect(
                Rect()
            )
        ) {
            try {
                val range = UIUtils.getVisibleRange(termsSelectionView) ?: return
                // The first two entries are used as the first and last visible position, both
                // inclusive.
                if (range.size < 2) {
                    return
                }


                val terms = termsSelectionView.data
                // For example, a range of [2, 5] tracks four events, for positions 2, 3, 4 and 5.
                for (pos in range[0]..range[1]) {
                    val term = terms.getOrNull(pos)
                    // A fresh map is built per position so keys from one event do not leak into
                    // the next; without an activity the page parameters start empty.
                    val map: HashMap<String, Any?> = nativeFeedFragment.activity?.let {
                        OneTrackAnalyticUtils.getPageParams(
                            it
                        )
                    } ?: run {
                        hashMapOf()
                    }
                    params?.let {
                        map.putAll(it)
                    }
                    // These keys are written after params, so they replace same-named entries from
                    // it; a position with no term is reported with an empty name.
                    map["item_name"] = term?.text ?: ""
                    map["item_type"] = "filter"
                    map["show_type"] = "terms_selection"
                    OneTrackAnalyticUtils.trackEvent(
                        "expose",
                        map, nativeFeedFragment.pageRefInfo
                    )
                }
            } catch (e: Exception) {
                // Failures are logged, then handed to ExceptionUtils.throwExceptionIfDebug.
                Log.i(
                    "RecyclerViewExposureHelper",
                    "trackVisibleViewsExposureEvent err=${e.message}"
                )
                ExceptionUtils.throwExceptionIfDebug(e)
            }
        }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(termsSelectionView, newState)
        // Every state change cancels the pending report first, so tracking happens only when the
        // idle state lasts through the whole delay.
        ThreadUtils.cancelAsyncTaskAction(exposureRunnable)

        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            ThreadUtils.runInAsyncTaskDelayed(exposureRunnable, 800)
        }
    }

    fun tryNotifyExposureEvent(recyclerView: RecyclerView= termsSelectionView, delayTime: Long=800) {
        // Elvis binds tighter than ==, so a missing adapter counts as zero items and nothing is
        // scheduled.
        if (recyclerView.adapter?.itemCount ?: 0 == 0) {
            return
        }
        ThreadUtils.cancelAsyncTaskAction(exposureRunnable)
        ThreadUtils.runInAsyncTaskDelayed(exposureRunnable, delayTime)
    }

    companion object {
        const val TAG: String = "TermsRecycleViewExposureHelper"
    }
}
