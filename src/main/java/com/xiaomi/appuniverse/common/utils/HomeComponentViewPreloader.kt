/*
 * Pre-inflates home page views on a background task so the home list can take them ready-made. It
 * works through AsyncViewPool instances tied to two off-screen RecyclerView parents: a vertical
 * one for list-level layouts and a horizontal one for item-level layouts. preloadView cancels any
 * running task and schedules a new PreInflateTask. That task fills cacheParentViewMap with each
 * layout's parent, then requests a fixed number of views per layout. getPreInflatedView finds the
 * parent for a layout, takes a view from that parent's pool and refills the pool when it runs low;
 * stopPreload cancels the task and drops both parents.
 */
package com.xiaomi.appuniverse.common.utils

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.ui.AsyncViewPool
import com.xiaomi.appuniverse.util.ThreadUtils

import java.lang.ref.WeakReference

class HomeComponentViewPreloader {

    companion object {
        const val TAG = "HomeViewPreLoad"
    }

    @Volatile
    private var verticalRecycleView: RecyclerView? = null

    /**
     * Parent with a horizontal LinearLayoutManager whose pool holds the item-level layouts; it is
     * written and cleared the same way as verticalRecycleView.
     */
    @Volatile
    private var horizontalRecycleView: RecyclerView? = null

    /**
     * Maps a layout resource id to the parent RecyclerView whose AsyncViewPool holds views of that
     * layout. An id with no entry makes getPreInflatedView return null.
     */
    private val cacheParentViewMap = HashMap<Int, RecyclerView>()

    /**
     * Most recently scheduled task, kept so that cancelAliveTask can flag it. It is not reset to
     * null after the task finishes.
     */
    private var preInflateTask: PreInflateTask? = null

    /**
     * Holds the context and the preloader only weakly, so a task still waiting in the queue does
     * not keep them alive. If either has been collected when run starts, the task does nothing.
     */
    private class PreInflateTask(
            context: Context,
            preloader: HomeComponentViewPreloader,
    ) : Runnable {

        /**
         * Set by cancelAliveTask and checked between inflate batches. Every exit from run leaves
         * it false again.
         */
        var interrupt = false
        val preloadRef = WeakReference(preloader)
        val contextRef = WeakReference(context)

        override fun run() {
            if (isInterrupt()) return

            val context: Context = contextRef.get() ?: run {
                interrupt = false
                return
            }
            val preloader: HomeComponentViewPreloader = preloadRef.get() ?: run {
                interrupt = false
                return
            }

            var inflatePool: AsyncViewPool

            // Vertical parent; every layout registered below shares its pool.
            var containerView = RecyclerView(context)
            containerView.layoutManager = LinearLayoutManager(context)

            // The map entries are written before any inflation starts, so getPreInflatedView can
            // already find the parent while the batches are still being requested.
            preloader.cacheParentViewMap[R.layout.native_featured_list_app_item_view_v2] = containerView
            preloader.cacheParentViewMap[R.layout.component_list_apps_container] = containerView
            preloader.cacheParentViewMap[R.layout.featured_list_view] = containerView
            preloader.cacheParentViewMap[R.layout.native_cards_list_apps_view] = containerView
            preloader.cacheParentViewMap[R.layout.featured_gold_list_view] = containerView
            preloader.cacheParentViewMap[R.layout.native_matrix_list_apps_view] = containerView
            preloader.cacheParentViewMap[R.layout.native_load_more_view] = containerView

            preloader.verticalRecycleView = containerView
            // This is the same AsyncViewPool.get lookup that getPreInflatedView later makes with
            // the parent from the map.
            inflatePool = AsyncViewPool.get(preloader.verticalRecycleView)

            // Vertical batches request 18+8+7+5+2+1+2 = 43 views, largest first. A cancel is
            // noticed only between these calls, not inside one.
            inflatePool.preInflateByParentView(
                    R.layout.native_featured_list_app_item_view_v2, 18)
            if (isInterrupt()) return

            inflatePool.preInflateByParentView(R.layout.component_list_apps_container, 8)
            if (isInterrupt()) return

            inflatePool.preInflateByParentView(R.layout.native_cards_list_apps_view, 7)
            if (isInterrupt()) return
            inflatePool.preInflateByParentView(R.layout.featured_list_view, 5)
            if (isInterrupt()) return

            inflatePool.preInflateByParentView(R.layout.featured_gold_list_view, 2)
            if (isInterrupt()) return
            inflatePool.preInflateByParentView(R.layout.native_matrix_list_apps_view, 1)
            if (isInterrupt()) return
            inflatePool.preInflateByParentView(R.layout.native_load_more_view, 2)
            if (isInterrupt()) return

            // A second parent, used for the item-level layouts. The vertical parent stays
            // reachable through its field and the map.
            containerView = RecyclerView(context)
            containerView.layoutManager =
                    LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            preloader.cacheParentViewMap[R.layout.quick_ver_app_item_container_layout] =
                    containerView
            preloader.cacheParentViewMap[R.layout.featured_subject_item_view] = containerView
            preloader.cacheParentViewMap[R.layout.native_horizontal_cards_item] = containerView
            preloader.cacheParentViewMap[R.layout.native_vertical_cards_item] = containerView
            preloader.cacheParentViewMap[R.layout.featured_gold_app_view] = containerView
            preloader.cacheParentViewMap[R.layout.featured_matrix_app_item_view] = containerView

            preloader.horizontalRecycleView = containerView
            inflatePool = AsyncViewPool.get(preloader.horizontalRecycleView)

            // Horizontal batches request 20+10+10+5+10+10 = 65 views.
            inflatePool.preInflateByParentView(R.layout.quick_ver_app_item_container_layout, 20)
            if (isInterrupt()) return
            inflatePool.preInflateByParentView(R.layout.native_horizontal_cards_item, 10)
            if (isInterrupt()) return
            inflatePool.preInflateByParentView(R.layout.featured_subject_item_view, 10)
            if (isInterrupt()) return
            inflatePool.preInflateByParentView(R.layout.featured_gold_app_view, 5)
            if (isInterrupt()) return
            inflatePool.preInflateByParentView(R.layout.featured_matrix_app_item_view, 10)
            if (isInterrupt()) return
            inflatePool.preInflateByParentView(R.layout.native_vertical_cards_item, 10)
            // Clears the flag when the task completes normally, so a cancel that arrives now does
            // not linger.
            interrupt = false
        }

        /**
         * Test-and-clear: it reports a pending interrupt once, then resets the flag.
         */
        private fun isInterrupt(): Boolean {
            if (interrupt) {
                interrupt = false
                return true
            }
            return false
        }
    }

    /**
     * The flag is set first, so a task whose run has already started stops at its next check. The
     * task is also handed to ThreadUtils.cancelAsyncTaskAction.
     */
    private fun cancelAliveTask() {
        preInflateTask?.let {
            it.interrupt = true
            ThreadUtils.cancelAsyncTaskAction(it)
        }
    }

    /**
     * The old task is flagged before the new one is scheduled. The new task is stored so the next
     * preloadView or stopPreload can cancel it.
     */
    fun preloadView(context: Context) {
        cancelAliveTask()
        val task = PreInflateTask(context, this)
        ThreadUtils.runInAsyncTask(task)
        preInflateTask = task
    }

    /**
     * Returns null when the layout has no registered parent, for example before the task registers
     * it or after stopPreload clears the map. Otherwise it returns what the pool yields and then
     * runs a refill check on that pool.
     */
    fun getPreInflatedView(viewResId: Int): View? {
        val view = cacheParentViewMap[viewResId]
        var inflatedView: View? = null
        if (view != null) {
            val pool = AsyncViewPool.get(view)
            inflatedView = pool.getInflatedView(viewResId)
            checkAndFillingItemView(pool, viewResId)
        }
        return inflatedView
    }

    /**
     * Each layout has a low mark and a refill amount. Example: featured_matrix_app_item_view with
     * 1 unused view gives 1 < 2, so 8 more are requested; with 2 unused, checkCount becomes 0 and
     * nothing happens. Layouts not listed keep checkCount 0 and are never refilled.
     */
    private fun checkAndFillingItemView(viewPool: AsyncViewPool, viewResId: Int) {
        var checkCount = 0
        var needFillingView: RecyclerView? = null
        var checkThreshold: Int
        when (viewResId) {
            R.layout.featured_gold_app_view -> {
                checkCount = viewPool.getUnusedViewCount(viewResId)
                checkThreshold = 2
                if (checkCount < checkThreshold) {
                    needFillingView = horizontalRecycleView
                    checkCount = 5
                } else {
                    checkCount = 0
                }
            }

            R.layout.featured_matrix_app_item_view -> {
                checkCount = viewPool.getUnusedViewCount(viewResId)
                checkThreshold = 2
                if (checkCount < checkThreshold) {
                    needFillingView = horizontalRecycleView
                    checkCount = 8
                } else {
                    checkCount = 0
                }
            }

            R.layout.featured_subject_item_view -> {
                checkCount = viewPool.getUnusedViewCount(viewResId)
                checkThreshold = 2
                if (checkCount < checkThreshold) {
                    needFillingView = horizontalRecycleView
                    checkCount = 5
                } else {
                    checkCount = 0
                }
            }

            R.layout.native_horizontal_cards_item, R.layout.native_vertical_cards_item ->
            {
                checkCount = viewPool.getUnusedViewCount(viewResId)
                checkThreshold = 2
                if (checkCount < checkThreshold) {
                    needFillingView = horizontalRecycleView
                    checkCount = 5
                } else {
                    checkCount = 0
                }
            }
            R.layout.quick_ver_app_item_container_layout ->
            {
                checkCount = viewPool.getUnusedViewCount(viewResId)
                // For this layout and the vertical ones below (except
                // native_featured_list_app_item_view_v2), a refill happens only once the pool has
                // no unused view left.
                if (checkCount < 1) {
                    needFillingView = horizontalRecycleView
                    checkCount = 5
                } else {
                    checkCount = 0
                }
            }
            R.layout.featured_list_view -> {
                checkCount = viewPool.getUnusedViewCount(viewResId)
                if (checkCount < 1) {
                    needFillingView = verticalRecycleView
                    checkCount = 5
                } else {
                    checkCount = 0
                }
            }
            R.layout.component_list_apps_container -> {
                checkCount = viewPool.getUnusedViewCount(viewResId)
                if (checkCount < 1) {
                    needFillingView = verticalRecycleView
                    checkCount = 3
                } else {
                    checkCount = 0
                }
            }

            R.layout.featured_gold_list_view -> {
                checkCount = viewPool.getUnusedViewCount(viewResId)
                if (checkCount < 1) {
                    needFillingView = verticalRecycleView
                    checkCount = 1
                } else {
                    checkCount = 0
                }
            }

            R.layout.native_load_more_view -> {
                checkCount = viewPool.getUnusedViewCount(viewResId)
                if (checkCount < 1) {
                    needFillingView = verticalRecycleView
                    checkCount = 1
                } else {
                    checkCount = 0
                }
            }

            R.layout.native_featured_list_app_item_view_v2 -> {
                checkCount = viewPool.getUnusedViewCount(viewResId)
                // The main list item uses the highest low mark: a refill of 5 starts when fewer
                // than 3 are unused.
                if (checkCount < 3) {
                    needFillingView = verticalRecycleView
                    checkCount = 5
                } else {
                    checkCount = 0
                }
            }
            R.layout.native_cards_list_apps_view -> {
                checkCount = viewPool.getUnusedViewCount(viewResId)
                if (checkCount < 1) {
                    needFillingView = verticalRecycleView
                    checkCount = 5
                } else {
                    checkCount = 0
                }
            }
            R.layout.native_matrix_list_apps_view -> {
                checkCount = viewPool.getUnusedViewCount(viewResId)
                if (checkCount < 1) {
                    needFillingView = verticalRecycleView
                    checkCount = 1
                } else {
                    checkCount = 0
                }
            }
        }
        // needFillingView serves only as a gate: the refill is skipped once stopPreload has nulled
        // the matching parent. The views still go into viewPool, the pool passed in.
        if (checkCount > 0 && needFillingView != null) {
            viewPool.preInflateByParentView(viewResId, checkCount)
        }
    }

    /**
     * The order matters. The task is cancelled first, then the map is cleared so lookups return
     * null. Pool inflation is stopped for both parents while the references still exist, and only
     * then are the references dropped.
     */
    fun stopPreload() {
        cancelAliveTask()
        cacheParentViewMap.clear()
        AsyncViewPool.stopPreInflateFor(verticalRecycleView)
        AsyncViewPool.stopPreInflateFor(horizontalRecycleView)
        verticalRecycleView = null
        horizontalRecycleView = null
    }
}
