/*
 * Shows a vertical feed of live and video items inside a tab, laid out by HomeVideoLayoutManager,
 * with video auto-play. When the view is created, it reads a stored content id from preferences
 * into the shared companion field lastId and clears the stored value. getRequestParams then sends
 * that id as "lastId" with feed requests. The fragment subscribes to the event bus from
 * onViewCreated until onDestroy, and a refresh event for CTA agreement reloads the page. In debug
 * mode only, a feedback button passes the layout manager to FeedbackManager.
 */
package com.xiaomi.appuniverse.business_ui.main.live

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.debug.enableAndOpenDebugMode
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.business_ui.base.NativeInTabFragment
import com.xiaomi.appuniverse.business_ui.main.homeV2.FeedbackManager
import com.xiaomi.appuniverse.business_ui.main.homeV2.HomeVideoLayoutManager
import com.xiaomi.appuniverse.common.player.AutoPlayManager
import com.xiaomi.appuniverse.common.player.VideoAutoPlayManager
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.ViewUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LiveTabFragment : NativeInTabFragment() {

    /**
     * Swaps the base auto-play manager for a video one.
     */
    override var autoPlayManager: AutoPlayManager = VideoAutoPlayManager()
    private lateinit var mLayoutManager: RecyclerView.LayoutManager
    private lateinit var feedBack: View
    private var mAlertDialog: miuix.appcompat.app.AlertDialog? = null


    private fun initView(rootView: View) {
        feedBack = ViewUtils.getViewById(rootView, R.id.feedback)
        // The click handler reads mLayoutManager, which is safe only because onViewCreated assigns
        // it before calling initView.
        if (enableAndOpenDebugMode()) {
            feedBack.visibility = View.VISIBLE
            feedBack.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    FeedbackManager.getManager().popupFeedbackDialog(context(), mLayoutManager)
                    FeedbackManager.getManager().trackFeedbackClick(mLayoutManager)
                }
            })
        } else {
            feedBack.visibility = View.GONE
        }
    }

    override fun createRefInfoOfPage(): RefInfo {
        // Tracking reference for this page, with -1 as its number and content_show_type set to
        // normal.
        val refInfo = RefInfo("native_market_sub_live", -1L)
        refInfo.addLocalOneTrackParams("content_show_type", "normal")
        return refInfo
    }

    override fun getFragmentLayoutId(): Int {
        return R.layout.native_home_video_fragment_layout
    }

    override fun getRequestParams(): MutableMap<String, Any>? {
        val params = super.getRequestParams()
        // lastId is shared by every instance through the companion object. It is added only when
        // the base class returned a map and the id is non-empty, so an empty preference value adds
        // no key.
        if (params != null && !TextUtils.isEmpty(lastId)) {
            params["lastId"] = lastId!!
        }
        return params
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAutoRefresh(refreshEvent: BaseActivity.RefreshEvent) {
        // Every other refresh type is ignored.
        if ("refresh_type_agree_cta" == refreshEvent.refreshType) {
            Log.i(TAG, "refresh because the user agree cta")
            // The block passed to refreshPage posts an event that hides the loading view. It tags
            // the event with the parent fragment's hash, or 0 when there is no parent.
            refreshPage("refresh_type_agree_cta") {
                val loadingEvent = NativeFeedFragment.RefreshLoadingEvent()
                loadingEvent.loadingVisible = false
                loadingEvent.parentFragmentHash = parentFragment?.hashCode() ?: 0
                EventBusWrapper.post(loadingEvent)
            }
        }
    }

    override fun onClickSelectTab() {
        // nothing to do when the tab is selected again
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here matches the register call at the end of onViewCreated.
        mAlertDialog?.dismiss()
        EventBusWrapper.unregister(this)
    }


    override fun onDoubleClick() {
        // Takes the first visible position. It falls back to 0 when the layout manager is not a
        // LinearLayoutManager.
        val lastVisibleItemPosition =
            (mLayoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
        // For example, from position 10 it jumps to 2 and then smooth-scrolls, so the animation
        // covers two items instead of ten.
        if (lastVisibleItemPosition > 2) {
            recyclerView.scrollToPosition(2);
            recyclerView.smoothScrollToPosition(0);
        } else {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The stored id is read once and then cleared, so a later view creation sees an empty
        // string unless it is written again.
        lastId = PrefUtils.getString("content_id", "")
        Log.i(TAG, "onViewCreated lastContentId: $lastId")
        PrefUtils.setString("content_id", "");
        // The layout manager must be set before initView, because the feedback click uses
        // mLayoutManager.
        recyclerView.setLayoutManager(HomeVideoLayoutManager(context(), RecyclerView.VERTICAL, false));
        mLayoutManager = recyclerView.layoutManager as HomeVideoLayoutManager
        initView(view)
        EventBusWrapper.register(this)
    }

    companion object {
        private const val TAG = "HomeVideoTabFragment"
        var lastId: String? = null
    }
}
