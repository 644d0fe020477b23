/*
 * Shows the detail page of a single user comment on top of the shared reviews fragment. It
 * requests the page from `usercomment/app/detailV2`, passing the app id and the comment id. It
 * subscribes to the event bus in `onCreate` and unsubscribes in `onDestroy`, which also cancels
 * any pending delayed refresh. Matching comment events either refresh the page at once or schedule
 * a debounced refresh on the main handler.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.os.Bundle
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CommentDetailFragment : BaseReviewsFragment() {
    companion object {
        const val TAG = "CommentDetailFragment"
    }

    /**
     * Set in `onCreate` from the arguments: 0 when the key is absent, and null when the fragment
     * has no arguments at all.
     */
    var commentId: Long? = null

    /**
     * A single Runnable instance is kept so that `removeCallbacks` can find and cancel posts made
     * earlier.
     */
    private val refreshPageRunnable = Runnable { refreshPage() }

    override fun getPageRequestApi(): String = "usercomment/app/detailV2"

    override fun getRequestParams(): MutableMap<String, Any> {
        return Parameter.getBaseParametersForH5ToNative(this).apply {
            put("itemId", appId)
            put("commentId", commentId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        commentId = arguments?.getLong("commentId", 0)
        EventBusWrapper.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusWrapper.unregister(this)
        // Drops a delayed refresh so that it cannot run after the fragment is destroyed.
        MarketApp.getMainHandler().removeCallbacks(refreshPageRunnable)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refresh(event: AppReviewsFragmentHelper.DetailCommentEvent) {
        // Only `commentSuccess` or `refresh` events whose tag equals this page's `appId` trigger a
        // refresh.
        if ((TextUtils.equals("commentSuccess",
                        event.type)
                        || TextUtils.equals("refresh", event.type))
                && TextUtils.equals(appId, event.tag)) {
            if (event.delay > 0) {
                // Removing the earlier post first collapses bursts. With a delay of 1000 ms and
                // two events 500 ms apart, only one refresh runs, 1000 ms after the second event.
                MarketApp.getMainHandler().removeCallbacks(refreshPageRunnable)
                MarketApp.getMainHandler().postDelayed(refreshPageRunnable, event.delay)
            } else {
                refreshPage()
            }
        }
    }
}
