/*
 * Comment sub-tab of the app detail page: a DetailSubTabFragment that hands request parameters,
 * per-page JSON and refreshes to an AppReviewsFragmentHelper. The helper is started after the
 * parent view exists and is stopped in onDestroyView, along with any pending delayed refresh.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.ThreadUtils
import org.json.JSONObject

class DetailCommentFragment : DetailSubTabFragment(), IAppReviewsFragment {

    var commentRunnable: Runnable? = null

    private val fragmentHelper: AppReviewsFragmentHelper = AppReviewsFragmentHelper(this, this)

    override fun needTrackBIEvent(): Boolean {
        return false
    }

    /**
     * Example: ref "detail" and appId "42" give "detail/42/detailComments".
     */
    override fun getDetailSubTabRef(): String = inTabFragmentInfo.ref + "/" + appId + "/detailComments"

    override fun getRV(): RecyclerView = recyclerView

    override fun getRequestParams(): MutableMap<String, Any>? {
        // If the parent returns null, null is passed through and the helper adds nothing.
        var requestParams = super.getRequestParams()
        requestParams?.apply {
            fragmentHelper.addRequestParams(this)
        }
        return requestParams
    }

    override fun needRemoveSourceOneTrackParams(): Boolean = false

    override fun getOneTrackSubRef(): String = "comment_tab"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        recyclerView.apply {
            setPadding(paddingLeft, dp2Px(10.91f), paddingRight, paddingBottom)
            // Lets list items scroll through the 10.91dp top padding instead of being clipped at
            // it.
            clipToPadding = false
        }
        //在super之后初始化，helper用于交互RV数据和状态
        fragmentHelper.onCreate()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        fragmentHelper.onDestroy()
        commentRunnable?.run { ThreadUtils.cancelRun(this) }
    }

    override fun preHandleJSON(page: Int, jsonObj: JSONObject): JSONObject {
        return fragmentHelper.dealRateAppComponent(page, jsonObj)
    }

    /**
     * Debounces refreshes: each call cancels the pending one, so two calls 100ms apart with a
     * 500ms delay run the helper once, 500ms after the second call.
     */
    override fun refreshPage(commentLevel: Int, delay: Long) {
        commentRunnable?.run { ThreadUtils.cancelRun(this) }
        commentRunnable = Runnable {
            fragmentHelper.refreshPage(commentLevel)
            // Cleared after running, so onDestroyView cancels only a refresh that is still
            // pending.
            commentRunnable = null
        }
        ThreadUtils.runOnMainThreadDelayed(commentRunnable, delay)
    }
}
