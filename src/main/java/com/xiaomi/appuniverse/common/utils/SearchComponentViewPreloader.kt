/*
 * Builds search-screen views ahead of use on an async task and hands them out later. preloadView
 * cancels any running PreInflateTask and starts a new one. That task inflates the guide,
 * suggestion and result page roots and creates three parent RecyclerViews whose AsyncViewPools
 * pre-inflate item layouts. cacheParentViewMap links each item layout id to its parent, so
 * getPreInflatedView can find the right pool. The page getters each return their view once, and
 * stopPreload cancels the task, empties the map and stops pre-inflation for the parents.
 */
package com.xiaomi.appuniverse.common.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.ui.AsyncLayoutInflaterPlus
import com.xiaomi.appuniverse.ui.AsyncViewPool
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils
import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * SearchComponentViewPreloader control search component's view pre inflate behavior.
 *
 * If you want to pre inflate a layout, firstly register the [RecyclerView] witch use to cache the layout
 * in [PreInflateTask], then pre inflate the layout view there.
 */
class SearchComponentViewPreloader {
    private var verticalRecycleView: RecyclerView? = null
    private var horizontalRecycleView: RecyclerView? = null
    private var flexboxRecycleView: RecyclerView? = null
    private var preInflateTask: PreInflateTask? = null

    @Volatile
    private var guidePageContentView: View? = null

    @Volatile
    private var sugPageContentView: View? = null

    @Volatile
    private var resultPageContentView: View? = null

    /**
     * Keyed by layout resource id, and several ids can share one parent. It is empty until the
     * task registers parents, and again after stopPreload.
     */
    private val cacheParentViewMap: MutableMap<Int, RecyclerView?> = HashMap()

    /**
     * Cancel alive [preInflateTask] task before new [preInflateTask] start.
     */
    private fun cancelAliveTask() {
        // The task polls this flag between its steps, so a running task stops at its next check
        // rather than at once.
        preInflateTask?.let {
            it.interrupt = true
            ThreadUtils.cancelAsyncTaskAction(it)
        }
    }

    /**
     * Only the app list item is topped up. When its pool holds fewer than 3 unused views, 9 more
     * are requested, so 2 unused leads to 9 more inflations. No other id is ever refilled.
     */
    private fun checkAndFillingItemView(viewPool: AsyncViewPool, viewResId: Int) {
        val count: Int
        val parentRecycleView: RecyclerView?
        when (viewResId) {
            R.layout.native_list_app_item_view -> {
                if (viewPool.getUnusedViewCount(viewResId) < 3) {
                    count = 9
                    parentRecycleView = verticalRecycleView
                } else {
                    count = 0
                    parentRecycleView = null
                }
            }
            else -> {
                count = 0
                parentRecycleView = null
            }
        }
        if (count > 0 && parentRecycleView != null) {
            viewPool.preInflateByParentView(viewResId, count)
        }
    }

    fun getGuidePageContentView(): View? {
        // Take-once: the first call returns the view and clears it, so later calls get null until
        // another preload fills it again.
        return guidePageContentView?.let {
            guidePageContentView = null
            it
        }
    }

    /**
     * Returns null when the id has no registered parent. After taking a view it refills the pool
     * if needed.
     */
    fun getPreInflatedView(viewResId: Int): View? = cacheParentViewMap[viewResId]?.let {
        val viewPool = AsyncViewPool.get(it)
        viewPool.getInflatedView<View>(viewResId).apply {
            checkAndFillingItemView(viewPool, viewResId)
            Log.i("KtExtension", "getPreInflatedView : $this")
        }
    }

    fun getResultPageContentView(): View? {
        return resultPageContentView?.let {
            resultPageContentView = null
            it
        }
    }

    fun getSugPageContentView(): View? {
        return sugPageContentView?.let {
            sugPageContentView = null
            it
        }
    }

    /**
     * Cancels the running pre inflate task and starts a new one.
     */
    fun preloadView(context: Context) {
        // Cancelling first lets an older task stop before the new one writes the same fields.
        // Storing the new task lets later cancels reach it.
        cancelAliveTask()
        PreInflateTask(context, this).also {
            ThreadUtils.runInAsyncTask(it)
            preInflateTask = it
        }
    }

    fun stopPreload() {
        cancelAliveTask()
        // Clearing the map makes getPreInflatedView return null for every id. The RecyclerView
        // fields may still be null if the task never reached them.
        cacheParentViewMap.clear()
        AsyncViewPool.stopPreInflateFor(verticalRecycleView)
        AsyncViewPool.stopPreInflateFor(horizontalRecycleView)
        AsyncViewPool.stopPreInflateFor(flexboxRecycleView)
    }

    /**
     * Holds the context and preloader only weakly, so the task does not keep them alive; if either
     * is gone, run does nothing.
     */
    private class PreInflateTask(context: Context, preloader: SearchComponentViewPreloader) : Runnable {
        var interrupt = false
        val preloadRef: WeakReference<SearchComponentViewPreloader> = WeakReference(preloader)
        val contextRef: WeakReference<Context> = WeakReference(context)
        override fun run() {
            if (isInterrupt()) return
            contextRef.get()?.let { context ->
                preloadRef.get()?.let { preloader ->
                    val container = FrameLayout(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                        )
                    }
                    val basicInflater: LayoutInflater = AsyncLayoutInflaterPlus.BasicInflater(context)
                    preloader.guidePageContentView = basicInflater.inflate(
                        R.layout.native_search_guide_fragment_layout,
                        container,
                        false
                    )
                    // Each check can end the task early, and the remaining fields then keep their
                    // earlier values or stay null.
                    if (isInterrupt()) return
                    preloader.verticalRecycleView = RecyclerView(context).apply {
                        layoutManager = LinearLayoutManager(context)
                    }.also {
                        // All these item layouts share the vertical list as their parent and so
                        // draw from the same pool.
                        preloader.cacheParentViewMap[R.layout.native_list_app_item_view] = it
                        preloader.cacheParentViewMap[R.layout.native_rec_rich_media_view] = it
                        preloader.cacheParentViewMap[R.layout.component_search_banner_layout] = it
                        preloader.cacheParentViewMap[R.layout.component_search_history_layout] = it
                        preloader.cacheParentViewMap[R.layout.native_list_apps_view] = it
                        preloader.cacheParentViewMap[R.layout.component_horizontal_hot_words_layout] =
                            it
                    }

                    preloader.verticalRecycleView?.let {
                        val viewPool = AsyncViewPool.get(it)
                        // Counts differ per layout: 8 list items, 7 app lists and 1 of each other
                        // layout.
                        viewPool.preInflateByParentView(R.layout.native_list_app_item_view, 8)
                        if (isInterrupt()) return
                        viewPool
                            .preInflateByParentView(R.layout.native_rec_rich_media_view, 1)
                        if (isInterrupt()) return
                        viewPool
                            .preInflateByParentView(R.layout.component_search_banner_layout, 1)
                        if (isInterrupt()) return
                        viewPool
                            .preInflateByParentView(R.layout.component_search_history_layout, 1)
                        if (isInterrupt()) return
                        viewPool.preInflateByParentView(R.layout.native_list_apps_view, 7)
                        if (isInterrupt()) return
                        viewPool
                            .preInflateByParentView(R.layout.component_horizontal_hot_words_layout, 1)
                        if (isInterrupt()) return
                    }

                    preloader.horizontalRecycleView = RecyclerView(context).apply {
                        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                    }.also {
                        preloader.cacheParentViewMap[R.layout.native_rec_apps_item_view] = it
                        preloader.cacheParentViewMap[R.layout.native_rec_apps_item_view] = it
                    }

                    if (isInterrupt()) return
                    // 30 horizontal recommendation items are pre-inflated in this pool.
                    AsyncViewPool.get(preloader.horizontalRecycleView)
                        .preInflateByParentView(R.layout.native_rec_apps_item_view, 30)

                    if (isInterrupt()) return
                    preloader.flexboxRecycleView = RecyclerView(context).apply {
                        layoutManager = FlexboxLayoutManager(context)
                    }.also {
                        preloader.cacheParentViewMap[R.layout.component_horizontal_hot_words_item] =
                            it
                    }

                    if (isInterrupt()) return
                    AsyncViewPool.get(preloader.flexboxRecycleView)
                        .preInflateByParentView(R.layout.component_horizontal_hot_words_item, 18)

                    if (isInterrupt()) return
                    preloader.sugPageContentView = basicInflater.inflate(
                        R.layout.native_fragment, container, false
                    )

                    if (isInterrupt()) return
                    preloader.resultPageContentView = basicInflater.inflate(
                        R.layout.native_search_result_layout, container, false
                    )
                }
            }
            //Reset interrupt flag.
            interrupt = false
        }

        /**
         * Reading the flag consumes it: a true result resets it to false, so one cancel request
         * stops the task at one check only.
         */
        private fun isInterrupt(): Boolean {
            return if (interrupt) {
                interrupt = false
                true
            } else false
        }
    }
}
