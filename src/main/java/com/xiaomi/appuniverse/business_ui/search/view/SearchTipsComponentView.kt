/*
 * Renders a search-tips row inside a RecyclerView. When the bound SearchTipsData has a reject
 * reason, the row shows that reason; when it has none, it shows a fixed no-result message.
 * onFinishInflate looks up the child views into lateinit fields, so it must run before onBindData.
 * onBindData then stores the data, sets the texts and passes layout sizing to one of two private
 * helpers, which edit the layout params of the root and of the empty-result container.
 * getItemRefInfoInterface returns the last bound data and throws if nothing has been bound yet.
 */
package com.xiaomi.appuniverse.business_ui.search.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.SearchTipsData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils

class SearchTipsComponentView constructor(
    context: Context,
    attributes: AttributeSet? = null
) : FrameLayout(context,attributes), IBindable, ISimpleAnalyticInterface {

    private lateinit var tipsView: TextView
    private lateinit var tipsImageView : ImageView
    private lateinit var tipsViewEmptyResult: TextView
    private lateinit var emptyResultView: LinearLayout
    private lateinit var rootView: FrameLayout

    /**
     * Set only by onBindData and read by getItemRefInfoInterface to supply the analytics reference
     * info.
     */
    private lateinit var searchTipsData: SearchTipsData

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // Any other bean leaves the view unchanged, so it keeps whatever an earlier bind showed.
        if(data !is SearchTipsData)
            return
        searchTipsData = data
        tipsView.text = data.rejectReason

        val rejectReason = data.rejectReason
        // Null and empty both count as having no reason; adjustSearchEmpty then replaces the
        // empty-result text with the no-result string.
        if (rejectReason.isNullOrEmpty()) {
            adjustSearchEmpty()
        } else {
            tipsViewEmptyResult.text = data.rejectReason
            adjustSearchTips(iNativeContext)
        }
    }

    private fun adjustSearchEmpty() {
        tipsViewEmptyResult.text =
            resources.getString(R.string.native_search_no_result_tips)
        // The cast assumes the root is a RecyclerView item and throws if the view sits in any
        // other parent type.
        val params = rootView.layoutParams as RecyclerView.LayoutParams
        params.height = LayoutParams.WRAP_CONTENT
        val llParams = emptyResultView.layoutParams as LayoutParams
        // These fixed margins overwrite any bottom margin that adjustSearchTips computed when this
        // view was bound before.
        llParams.bottomMargin = dp2Px(18.181818f)
        llParams.topMargin = dp2Px(16.363636f)
    }

    private fun adjustSearchTips(nativeFragmentContext : INativeFragmentContext<BaseFragment>) {
        // Only a non-null emptyResult that converts to true stretches the row; null or false keeps
        // it at wrap_content.
        if (nativeFragmentContext.emptyResult?.toBoolean() == true) {
            // Fill the list and lift the empty-result view based on the screen height
            val params = rootView.layoutParams as RecyclerView.LayoutParams
            params.height = LayoutParams.MATCH_PARENT
            val emptyViewHeight = emptyResultView.height
            val screenHeight = AppGlobals.getContext().resources.displayMetrics.heightPixels
            // Example: a 2400px screen and a 600px container give (2400 - 600) / 2 = 900, and 900
            // / 2.75 ≈ 327.3 is passed to dp2Px as the bottom margin. The container height comes
            // from the last layout pass, so it reads 0 before the container has been measured.
            val diffHeight = (screenHeight - emptyViewHeight) / 2
            val llParams = emptyResultView.layoutParams as LayoutParams
            llParams.bottomMargin = dp2Px((diffHeight / 2.75f))
        } else {
            val params = rootView.layoutParams as RecyclerView.LayoutParams
            params.height = LayoutParams.WRAP_CONTENT
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The children are found once, at inflation. The light or dark no-result icon is chosen
        // here, so it stays fixed for the life of this view.
        tipsView = findViewById(R.id.tips)
        tipsImageView = findViewById(R.id.img)
        tipsViewEmptyResult = findViewById(R.id.tips_empty_result)
        tipsImageView.setImageResource(
            DarkUtils.adaptDarkRes(
                R.drawable.native_search_no_result,
                R.drawable.native_search_no_result_dark
            )
        )
        rootView = findViewById(R.id.component_search_tips_root)
        emptyResultView = findViewById(R.id.empty_result_container)
    }

    override fun getItemRefInfoInterface(): SearchTipsData = searchTipsData

}
