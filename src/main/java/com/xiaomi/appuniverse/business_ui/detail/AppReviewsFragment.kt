/*
 * Shows the paged review list for one app inside AppReviewsActivity, loading from the usercomment
 * list endpoint. AppReviewsFragmentHelper adds request parameters, pre-processes each parsed item
 * through the view model hook, and follows the fragment's create and destroy. refreshPage
 * debounces reloads by level: a newer call cancels the pending runnable before scheduling its own.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.common.component.base.BaseComponentBinderAdapter
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.ThreadUtils

class AppReviewsFragment : BaseReviewsFragment(), IAppReviewsFragment {

    private val fragmentHelper = AppReviewsFragmentHelper(this, this)

    var commentRunnable: Runnable? = null

    override fun getPageRequestApi(): String {
        return "usercomment/app/listV2"
    }

    override fun getRequestParams(): MutableMap<String, Any> {
        // Base parameters come first; the helper then adds its own entries to the same map.
        val params = Parameter.getBaseParametersForH5ToNative(this)
        fragmentHelper.addRequestParams(params)
        return params
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = super.onCreateView(inflater, container,savedInstanceState)

        // 把 recyclerView 的 paddingTop 调整到 10.91dp
        val binding = recyclerView
        binding.setPadding(binding.paddingLeft, dp2Px(10.91f), binding.paddingRight, binding.paddingBottom)
        // With clipToPadding off, list items scroll through the top padding area instead of being
        // clipped at it.
        binding.clipToPadding = false

        // The hook is installed before helper.onCreate so items handled after setup pass through
        // dealRateAppComponent.
        viewModel.preHandleFun = { position, jsonObj ->
            fragmentHelper.dealRateAppComponent(position, jsonObj)
        }
        fragmentHelper.onCreate()

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        fragmentHelper.onDestroy()
        // Cancelling here stops a delayed refresh from running after the view is gone.
        commentRunnable?.let { ThreadUtils.cancelRun(commentRunnable) }
    }

    override fun refreshPage(commentLevel: Int, delay: Long) {
        // Example: refreshPage(3, 500) then refreshPage(5, 500) 100 ms later cancels the first, so
        // only level 5 loads, about 600 ms after the first call.
        commentRunnable?.let { ThreadUtils.cancelRun(commentRunnable) }

        commentRunnable = Runnable {
            fragmentHelper.refreshPage(commentLevel)
            // Cleared after running so later cancel calls have nothing stale to remove.
            commentRunnable = null
        }
        ThreadUtils.runOnMainThreadDelayed(commentRunnable, delay)
    }

    override fun getRV(): RecyclerView {
        return recyclerView
    }

    override fun getRvAdapter(): BaseComponentBinderAdapter<BaseNativeComponent> {
        // Explicitly uses the default body declared in IAppReviewsFragment.
        return super<IAppReviewsFragment>.getRvAdapter()
    }
}
