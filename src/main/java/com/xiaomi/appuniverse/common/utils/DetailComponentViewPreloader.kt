/*
 * Builds detail-page views on a background task before they are needed. Three single views are
 * inflated once and handed out by getters that clear them. Two RecyclerViews act as parents for
 * AsyncViewPool pre-inflation. cacheParentViewMap records which parent's pool holds each layout
 * id, so getPreInflatedView can find a view and refill the pool. preloadView cancels any earlier
 * task before starting a new one. stopPreload clears the map and stops pooling on both parents.
 * The task checks an interrupt flag between steps, so a cancel takes effect at the next step.
 */
package com.xiaomi.appuniverse.common.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.ui.AsyncLayoutInflaterPlus
import com.xiaomi.appuniverse.ui.AsyncViewPool
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils
import java.lang.ref.WeakReference
import java.util.HashMap

class DetailComponentViewPreloader {
    /**
     * These fields are volatile because the background task writes them and callers on other
     * threads read them.
     */
    @Volatile
    private var verticalRecycleView: RecyclerView? = null

    @Volatile
    private var horizontalRecycleView: RecyclerView? = null
    /**
     * Holds the last scheduled task so that a new preload or stopPreload can cancel it.
     */
    private var preInflateTask: PreInflateTask? = null

    @Volatile
    private var detailHeaderView: View? = null

    @Volatile
    private var topbarView: View? = null

    @Volatile
    private var preDetailFragmentView: View? = null
    /**
     * Filled from the task's run and read or cleared by callers. An id is absent until the task
     * reaches its parent, and again after stopPreload.
     */
    private val cacheParentViewMap = HashMap<Int, RecyclerView>()

    fun preloadView(context: Context) {
        cancelAliveTask()
        val preInflate = PreInflateTask(context, this)
        ThreadUtils.runInAsyncTask(preInflate)
        preInflateTask = preInflate
    }

    fun getPreInflatedView(viewResId: Int): View? {
        // An unmapped id returns null without touching any pool.
        val view = cacheParentViewMap[viewResId]?.let {
            val pool = AsyncViewPool.get(it)
            val inflatedView = pool.getInflatedView<View>(viewResId)
            // The refill check runs after a view is taken, so the pool is topped up for the next
            // caller.
            checkAndFillingItemView(pool, viewResId)
            Log.d("KtExtension", "getPreInflatedView : $inflatedView")
            inflatedView
        }
        return view
    }

    fun stopPreload() {
        cancelAliveTask()
        // Cleared first so later lookups return null right away.
        cacheParentViewMap.clear()
        verticalRecycleView?.let {
            AsyncViewPool.stopPreInflateFor(it)
            verticalRecycleView = null
        }
        horizontalRecycleView?.let {
            AsyncViewPool.stopPreInflateFor(it)
            horizontalRecycleView = null
        }
    }

    private fun cancelAliveTask() {
        preInflateTask?.apply {
            // The flag stops a run already in progress at its next check.
            interrupt = true
            ThreadUtils.cancelAsyncTaskAction(this)
        }
    }

    // Refills the pool when no unused item view of this layout is left
    private fun checkAndFillingItemView(
        viewPool: AsyncViewPool,
        resId: Int
    ) {
        var count = 0
        var recyclerView: RecyclerView? = null
        // Only quick_ver_app_item_container_layout is refilled. Once the 12 pre-inflated views are
        // all taken, the next take finds 0 unused and queues 5 more.
        when (resId) {
            R.layout.quick_ver_app_item_container_layout -> {
                if (viewPool.getUnusedViewCount(R.layout.quick_ver_app_item_container_layout) < 1) {
                    count = 5
                    recyclerView = horizontalRecycleView
                }
            }
        }

        // horizontalRecycleView is null after stopPreload, so no refill happens then. The view
        // itself only gates the call and is not passed on.
        if (count > 0 && recyclerView != null) {
            viewPool.preInflateByParentView(resId, count)
        }
    }

    private class PreInflateTask internal constructor(
        context: Context,
        preloader: DetailComponentViewPreloader
    ) : Runnable {
        /**
         * Weak references keep a pending task from holding the context or the preloader alive. If
         * either is gone, run does nothing.
         */
        val contextRef: WeakReference<Context> = WeakReference(context)
        val preloadRef: WeakReference<DetailComponentViewPreloader> = WeakReference(preloader)
        var interrupt = false

        override fun run() {
            // isInterrupt clears the flag when it returns true, so each cancel ends exactly one
            // run.
            if (isInterrupt()) {
                return
            }
            contextRef.get()?.let { context ->
                preloadRef.get()?.let { preloader ->
                    val rootView = FrameLayout(context).apply {
                        layoutParams =
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    }
                    val inflater: LayoutInflater = AsyncLayoutInflaterPlus.BasicInflater(
                        context
                    )
                    preloader.preDetailFragmentView = inflater.inflate(
                        R.layout.app_detail_pre_v3,
                        rootView,
                        false
                    )
                    if (isInterrupt()) {
                        return
                    }
                    preloader.detailHeaderView = inflater.inflate(
                        R.layout.view_detail_header,
                        rootView,
                        false
                    )
                    if (isInterrupt()) {
                        return
                    }
                    preloader.topbarView = inflater.inflate(
                        R.layout.view_app_detail_top_bar_v3,
                        rootView,
                        false
                    )
                    if (isInterrupt()) {
                        return
                    }

                    // The parent is stored and mapped before its pool inflates anything, so
                    // getPreInflatedView may find a parent whose views are not ready yet.
                    preloader.verticalRecycleView = RecyclerView(context).also { view ->
                        view.layoutManager = LinearLayoutManager(context)
                        preloader.cacheParentViewMap[R.layout.native_screen_shot_list_view] = view
                        preloader.cacheParentViewMap[R.layout.skeleton_hor_list_apps_container] = view
                        preloader.cacheParentViewMap[R.layout.component_list_apps_container] = view
                        preloader.cacheParentViewMap[R.layout.native_cards_list_apps_view] = view
                    }
                    // The counts are 1, 3, 3 and 1 views for the four vertical-parent layouts.
                    AsyncViewPool.get(preloader.verticalRecycleView).also { pool ->
                        pool.preInflateByParentView(R.layout.native_screen_shot_list_view, 1)
                        if (isInterrupt()) {
                            return
                        }
                        pool.preInflateByParentView(R.layout.skeleton_hor_list_apps_container, 3)
                        if (isInterrupt()) {
                            return
                        }
                        pool.preInflateByParentView(R.layout.component_list_apps_container, 3)
                        if (isInterrupt()) {
                            return
                        }
                        pool.preInflateByParentView(R.layout.native_cards_list_apps_view, 1)
                        if (isInterrupt()) {
                            return
                        }
                    }

                    // The horizontal parent is built the same way for seven item layouts.
                    preloader.horizontalRecycleView = RecyclerView(context).also { view ->
                        view.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                        preloader.cacheParentViewMap[R.layout.view_decide_bar_item] = view
                        preloader.cacheParentViewMap[R.layout.view_screen_shot_video_item] = view
                        preloader.cacheParentViewMap[R.layout.view_screen_shot_img_item] = view
                        preloader.cacheParentViewMap[R.layout.skeleton_hor_application_item_layout] = view
                        preloader.cacheParentViewMap[R.layout.quick_ver_app_item_container_layout] = view
                        preloader.cacheParentViewMap[R.layout.native_horizontal_cards_item] = view
                        preloader.cacheParentViewMap[R.layout.recommend_big_icon_cards_item] = view
                    }
                    AsyncViewPool.get(preloader.horizontalRecycleView).also { pool ->
                        pool.preInflateByParentView(R.layout.view_decide_bar_item, 4)
                        if (isInterrupt()) {
                            return
                        }
                        pool.preInflateByParentView(R.layout.view_screen_shot_video_item, 1)
                        if (isInterrupt()) {
                            return
                        }
                        pool.preInflateByParentView(R.layout.view_screen_shot_img_item, 4)
                        if (isInterrupt()) {
                            return
                        }
                        // Inflates 10 views on MIUI Lite, otherwise 15.
                        pool.preInflateByParentView(R.layout.skeleton_hor_application_item_layout,
                            if (DeviceUtils.isMiuiLite()) 10 else 15)
                        if (isInterrupt()) {
                            return
                        }
                        pool.preInflateByParentView(R.layout.quick_ver_app_item_container_layout, 12)
                        if (isInterrupt()) {
                            return
                        }
                        pool.preInflateByParentView(R.layout.native_horizontal_cards_item, 5)
                        if (isInterrupt()) {
                            return
                        }
                        pool.preInflateByParentView(R.layout.recommend_big_icon_cards_item, 5)
                    }
                }
            }
            // Clears a cancel that arrived after the last check, or during a run that skipped work
            // because a reference was gone, so the next run starts clean.
            interrupt = false
        }

        private fun isInterrupt(): Boolean {
            if (interrupt) {
                interrupt = false
                return true
            }
            return false
        }
    }

    /**
     * Each view is handed out once: the field is cleared, so a second call returns null until
     * another preload fills it.
     */
    fun getTopBarView(): View? {
        return topbarView?.let {
            topbarView = null
            it
        }
    }

    fun getDetailHeaderView(): View? {
        return detailHeaderView?.let {
            detailHeaderView = null
            it
        }
    }

    fun getPreDetailFragmentView(): View? {
        return preDetailFragmentView?.let {
            preDetailFragmentView = null
            it
        }
    }
}
