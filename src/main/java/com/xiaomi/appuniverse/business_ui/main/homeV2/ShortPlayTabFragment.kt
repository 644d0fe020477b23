/*
 * Hosts a vertical video feed tab with auto play and styles its empty, loading and load-more views
 * for a dark background. When the view is created, it moves a one-shot content id from preferences
 * into lastId, swaps in a HomeVideoLayoutManager and registers on the event bus; onDestroy
 * unregisters. Every feed request carries lastId while it is non-empty. Two main-thread
 * subscribers handle events: a refresh after the user accepts the CTA, and removal of a feed item
 * by position, after which auto play resumes.
 */
package com.xiaomi.appuniverse.business_ui.main.homeV2

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.debug.enableAndOpenDebugMode
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.business_ui.base.NativeInTabFragment
import com.xiaomi.appuniverse.common.player.AutoPlayManager
import com.xiaomi.appuniverse.common.player.VideoAutoPlayManager
import com.xiaomi.appuniverse.common.view.NativeLoadMoreView
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.ViewUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.Subscribe

class ShortPlayTabFragment : NativeInTabFragment() {
    private var mAlertDialog: miuix.appcompat.app.AlertDialog? = null
    override var autoPlayManager: AutoPlayManager = VideoAutoPlayManager()
    private lateinit var feedBack: View
    private lateinit var mLayoutManager: RecyclerView.LayoutManager

    companion object {
        private const val TAG = "ShortPlayTabFragment"
        /**
         * Shared by all instances; set only in onViewCreated and read by getRequestParams.
         */
        var lastId: String? = null
    }

    override fun getFragmentLayoutId(): Int {
        return R.layout.native_home_video_fragment_layout
    }

    override fun createRefInfoOfPage(): RefInfo {
        val refInfo = RefInfo("native_market_series_collection", -1L)
        refInfo.addLocalOneTrackParams("content_show_type", "normal")
        return refInfo
    }

    private fun initView(rootView: View) {
        // The feedback entry is shown and wired up only when enableAndOpenDebugMode() returns
        // true; otherwise it is hidden.
        feedBack = ViewUtils.getViewById(rootView, R.id.feedback)
        if (enableAndOpenDebugMode()) {
            feedBack.visibility = View.VISIBLE
            feedBack.setOnClickListener {
                FeedbackManager.getManager().popupFeedbackDialog(
                    context(),
                    mLayoutManager
                )
                FeedbackManager.getManager().trackFeedbackClick(mLayoutManager)
            }
        } else {
            feedBack.visibility = View.GONE
        }
    }

    override fun onClickSelectTab() {
        // empty
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setEmptyViewShowForceDarkMode(true)
        setEmptyViewOnlyShowDarkMode(true);
        val emptyLoadingView = emptyLoadingView
        emptyLoadingView.setBackgroundColor(
            emptyLoadingView.resources.getColor(
                R.color.color_0_transparent
            )
        )
        emptyLoadingView.setLoadingColor(emptyLoadingView.resources.getColor(R.color.video_inflow_loading_color))
        emptyLoadingView.setLoadingTextColor(emptyLoadingView.resources.getColor(R.color.video_inflow_loading_color))
        (adapter.loadMoreModule.loadMoreView as NativeLoadMoreView).isDarkBackground = true
        super.onViewCreated(view, savedInstanceState)
        lastId = PrefUtils.getString("content_id", "")
        Log.i(TAG, "onViewCreated lastContentId: $lastId")
        // The stored id is cleared right after it is read, so only the first view creation after
        // it was saved sees it. Later ones read the "" default and send no lastId.
        PrefUtils.setString("content_id", "")
        recyclerView.layoutManager = HomeVideoLayoutManager(context(), RecyclerView.VERTICAL, false)
        // Kept for the feedback handler and onDoubleClick; the cast holds because the line above
        // just set this type.
        mLayoutManager = recyclerView.layoutManager as HomeVideoLayoutManager
        initView(view)
        EventBusWrapper.register(this)
    }

    override fun getRequestParams(): MutableMap<String, Any>? {
        val params = super.getRequestParams()
        if (params != null) {
            if (!lastId.isNullOrEmpty()) {
                // Only a non-empty lastId is added. If the base parameters are null, nothing is
                // added and null is returned.
                params["lastId"] = lastId!!
            }
        }
        return params
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAutoRefresh(refreshEvent: BaseActivity.RefreshEvent) {
        // Other refresh types are ignored. After the refresh, a RefreshLoadingEvent with
        // loadingVisible false is posted, tagged with the parent fragment's hash code, or 0 when
        // there is no parent.
        if ("refresh_type_agree_cta" == refreshEvent.refreshType) {
            Log.i(TAG, "refresh because the user agree cta")
            refreshPage("refresh_type_agree_cta") {
                val event = NativeFeedFragment.RefreshLoadingEvent()
                event.loadingVisible = false
                event.parentFragmentHash = parentFragment?.hashCode() ?: 0
                EventBusWrapper.post(event)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mAlertDialog?.dismiss()
        EventBusWrapper.unregister(this)
    }

    override fun onDoubleClick() {
        val layoutManager = mLayoutManager as? LinearLayoutManager
        // Far from the top, it first jumps to position 2, so the animated scroll covers at most
        // two items. For example, first visible 10 jumps to 2 and then animates to 0. A layout
        // manager that is not a LinearLayoutManager counts as position 0.
        if ((layoutManager?.findFirstVisibleItemPosition() ?: 0) > 2) {
            recyclerView.scrollToPosition(2)
            recyclerView.smoothScrollToPosition(0)
        } else {
            recyclerView.smoothScrollToPosition(0)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRemovePosItem(removeData: RemoveData?) {
        // Events with no position, or a negative one such as the default -1, are ignored.
        if (removeData == null || removeData.position == null) {
            return
        }
        removeData.position?.let {
            if (it >= 0) {
                MarketApp.showToast("该内容已下架，请观看下一条", Toast.LENGTH_SHORT)
                adapter.removeDataAt(it)
                // resume auto play once the removal animation has finished
                recyclerView.itemAnimator?.isRunning {
                    // A further 200 ms delay passes before autoPlayVideo is called.
                    recyclerView.postDelayed({
                        autoPlayVideo()
                    }, 200)
                }
            }
        }
    }

    /**
     * position defaults to -1, which onRemovePosItem ignores.
     */
    class RemoveData(var position: Int? = -1)
}
