/*
 * Shows a feed of videos in a tab and builds its load requests. The requests carry a stored
 * content id, a guide flag and, when currentPage is -1, the installed package names. The content
 * id lives in the companion: onViewCreated reads it from preferences and clears the stored value,
 * and onStop writes it back. A one-off animation can scroll the list down and back. Touch, pause,
 * stop or loss of window focus cancels it through a latched cancelAnimator. EventBus registration
 * lasts from onViewCreated to onDestroy, and a refresh event of the agree-CTA type triggers a page
 * refresh.
 */
package com.xiaomi.appuniverse.business_ui.main.homeV2

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.BaseInterpolator
import android.view.animation.DecelerateInterpolator

import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.debug.enableAndOpenDebugMode
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.business_ui.base.NativeInTabFragment
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.common.player.AutoPlayManager
import com.xiaomi.appuniverse.common.player.VideoAutoPlayManager
import com.xiaomi.appuniverse.common.view.NativeLoadMoreView
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.guide.HomeGuideInfo
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ViewUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeVideoTabFragment : NativeInTabFragment() {

    /**
     * Tied to the main looper, so animatorRunnable and the animators it builds run on the UI
     * thread, where recyclerView may be touched.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onViewCreated, before initView wires the feedback click listener that reads it.
     */
    private lateinit var mLayoutManager: RecyclerView.LayoutManager
    override var autoPlayManager: AutoPlayManager = VideoAutoPlayManager()
    private lateinit var feedBack: View
    private var mAnimatorSet: AnimatorSet? = null
    private var mAlertDialog: miuix.appcompat.app.AlertDialog? = null
    /**
     * Offset already applied by scrollBy during the animation, so each frame scrolls only the
     * difference: values 0, 37, 80 scroll by 37 and then 43.
     */
    private var lastAnimatedValue = 0
    /**
     * Latch for cancelAnimator: only assignment sets it to true, so after the first cancel later
     * calls do nothing.
     */
    private var cancelAnimator = false

    // Scrolls the list down by 200px and then back to where it was.
    private val animatorRunnable = Runnable {
        // play(...).before(...) runs the 500 ms decelerating 0 to 200 run fully before the 250 ms
        // accelerating 200 to 0 run, 750 ms in all. The set is kept so cancelAnimator can stop it.
        mAnimatorSet = AnimatorSet().also { animatorSet ->
            animatorSet.play(valueAnimator(0, 200, 500L, DecelerateInterpolator()))
                .before(valueAnimator(200, 0, 250L, AccelerateInterpolator()))
        }
        mAnimatorSet?.start()
    }

    companion object {
        private const val TAG = "HomeVideoTabFragment"
        const val KEY_LAST_INTERVAL_ANIMATOR_TIME = "lastIntervalAnimatorTime"
        /**
         * Shared by every instance of this fragment. It is set through setLastId or onViewCreated,
         * sent as a request parameter, and persisted in onStop.
         */
        private var lastId: String? = null

        @JvmStatic
        fun setLastId(lastId: String?) {
            this.lastId = lastId
        }
    }

    override fun getFragmentLayoutId(): Int {
        return R.layout.native_home_video_fragment_layout
    }

    override fun createRefInfoOfPage(): RefInfo {
        return RefInfo("native_market_feature_pro", -1).apply {
            addLocalOneTrackParams("content_show_type", "normal")
        }
    }

    override fun getLoadMoreType(): NativeLoadMoreView.LoadMoreType {
        return NativeLoadMoreView.LoadMoreType.APP_VIDEO_TYPE
    }

    /**
     * When super returns null, the result is null and nothing is added. lastId is sent only when
     * non-empty, and entryType is 1 while the home guide page shows, else 0. packageName is the
     * comma-joined installed third-party apps only when currentPage is -1, and is removed from the
     * map for any other page.
     */
    override fun getRequestParams(): MutableMap<String, Any>? {
        return super.getRequestParams()?.apply {
            if (!lastId.isNullOrEmpty()) {
                this["lastId"] = lastId as String
            }
            Log.e(TAG,"isHomeGuidePageShow -> " +HomeGuideInfo.isHomeGuidePageShow)
            this["entryType"] = if (HomeGuideInfo.isHomeGuidePageShow) 1 else 0
            if (currentPage == -1) {
                this["packageName"] = TextUtils.join(",", LocalAppManager.getManager().installThirdAppsPackageName)
            } else {
                this.remove("packageName")
            }
        }
    }

    /**
     * Removing the pending runnable first keeps a scheduled animation from starting. Cancelling a
     * running set fires onAnimationCancel, which scrolls the list back.
     */
    private fun cancelAnimator() {
        if (!cancelAnimator) {
            mHandler.removeCallbacks(animatorRunnable)
            mAnimatorSet?.cancel()
            mAnimatorSet = null
            cancelAnimator = true
        }
    }

    override fun onClickSelectTab() {
    }

    override fun onPause() {
        super.onPause()
        cancelAnimator()
    }

    override fun onResume() {
        super.onResume()
        // Returning false lets every touch still reach the list; the listener only stops the
        // animation on any touch.
        recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                cancelAnimator()
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }
        })
    }

    override fun onStop() {
        super.onStop()
        cancelAnimator()
        // Only a non-empty id is stored; onViewCreated reads it once and blanks the preference.
        if (!lastId.isNullOrEmpty()) {
            Log.i(TAG, "onStop lastContentId: $lastId")
            PrefUtils.setString("content_id", lastId)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setEmptyViewShowForceDarkMode(true)
        setEmptyViewOnlyShowDarkMode(true)
        // Transparent background with video-specific loading and text colours for the
        // empty/loading view.
        emptyLoadingView.apply {
            setBackgroundColor(
                resources.getColor(
                    R.color.color_0_transparent
                )
            )
            setLoadingColor(resources.getColor(R.color.video_inflow_loading_color))
            setLoadingTextColor(resources.getColor(R.color.video_inflow_loading_color))
        }
        super.onViewCreated(view, savedInstanceState)
        // Read and then cleared, so an id saved by one onStop is seen by only the next
        // onViewCreated; without a later non-empty save, the one after reads "".
        lastId = PrefUtils.getString("content_id", "")
        Log.i(TAG, "onViewCreated lastContentId: $lastId")
        PrefUtils.setString("content_id", "")
        // The same HomeVideoLayoutManager instance is kept in mLayoutManager for the feedback
        // dialog and click tracking.
        recyclerView.layoutManager = HomeVideoLayoutManager(context(), RecyclerView.VERTICAL, false).also {
            mLayoutManager = it
        }
        initView(view)
        EventBusWrapper.register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAutoRefresh(refreshEvent: BaseActivity.RefreshEvent) {
        // Other refresh types are ignored. After refreshing, a RefreshLoadingEvent hides loading,
        // tagged with the parent fragment's hash, or 0 when there is no parent.
        if ("refresh_type_agree_cta" == refreshEvent.refreshType) {
            Log.i(TAG, "refresh because the user agree cta")
            refreshPage("refresh_type_agree_cta") {
                EventBusWrapper.post(NativeFeedFragment.RefreshLoadingEvent().apply {
                    loadingVisible = false
                    parentFragmentHash = parentFragment?.hashCode() ?: 0
                })
            }
        }
    }

    private fun initView(rootView: View) {
        feedBack = ViewUtils.getViewById(rootView, R.id.feedback)
        // The feedback button shows only when debug mode is enabled and open; otherwise it is GONE
        // and has no listener.
        if (enableAndOpenDebugMode()) {
            feedBack.visibility = View.VISIBLE
            feedBack.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    FeedbackManager.getManager().popupFeedbackDialog(context(), mLayoutManager)
                    FeedbackManager.getManager().trackFeedbackClick(mLayoutManager)
                }
            })
        } else {
            feedBack.visibility = View.GONE
        }
    }

    // Schedules the scroll animation when more than an hour has passed since the stored time.
    private fun shouldExecuteRunnable() {
        if (MarketApp.shouldAnimator){
            if (System.currentTimeMillis() - PrefUtils.getLong(KEY_LAST_INTERVAL_ANIMATOR_TIME, 0L) > 3600_000) {
                mHandler.postDelayed(animatorRunnable, 3_000)
            }
            MarketApp.shouldAnimator = false
        }
    }

    override fun onDoubleClick() {
        // The refresh is delayed 500 ms through the list's own message queue.
        recyclerView.postDelayed({
            refreshPage("double_click_load")
        }, 500L)
    }

    private fun valueAnimator(start: Int, end: Int, duration: Long, interpolator: BaseInterpolator): ValueAnimator {
        return ValueAnimator.ofInt(start, end).apply {
            this.duration = duration
            this.interpolator = interpolator
            addUpdateListener {
                // The cast assumes the host activity is a MarketTabActivity. Each frame checks
                // window focus, and losing it cancels both this animator and the whole set.
                recyclerView.scrollBy(0, getRecyclerViewAnimatedValue(it) - lastAnimatedValue)
                lastAnimatedValue = getRecyclerViewAnimatedValue(it)
                if (!(activity as MarketTabActivity).mainActivityHasFocus()) {
                    it.cancel()
                    cancelAnimator()
                }
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                    // Undoes whatever offset was applied: cancelled at value 120, the list
                    // smooth-scrolls back by 120.
                    recyclerView.smoothScrollBy(0, -lastAnimatedValue)
                }

                override fun onAnimationStart(animation: Animator) {
                    // If focus is already gone when a run starts, it is cancelled before any frame
                    // scrolls.
                    if (!(activity as MarketTabActivity).mainActivityHasFocus()) {
                        animation.cancel()
                        cancelAnimator()
                    }
                }

            })
        }
    }

    /**
     * The animators are built with ofInt, so animatedValue is an Int.
     */
    private fun getRecyclerViewAnimatedValue(animator: ValueAnimator) = animator.animatedValue as Int

    override fun onDestroy() {
        super.onDestroy()
        mAlertDialog?.dismiss()
        // Pairs with the register call in onViewCreated.
        EventBusWrapper.unregister(this)
    }
}
