/*
 * Shows one tile as a shaped image and reports its exposure. onFinishInflate looks up the image
 * view, so it must run before any binding. Binding stores the bean and loads its background
 * through Glide, with the request sized to this view's layout params. Exposure collection returns
 * the tile's analytics params only when the whole view is visible, and it adds the title as
 * item_name.
 */
package com.xiaomi.appuniverse.common.component.search_result_top_area.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.google.android.material.imageview.ShapeableImageView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.search_result_top_area.SearchResultTopAreaBean
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.UriUtils

class SearchResultTopAreaItemView : LinearLayout, IBindable, IAnalyticInterface {

    private lateinit var mImageView: ShapeableImageView
    private var searchResultTopAreaBean: SearchResultTopAreaBean? = null

    constructor(context: Context) : super(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams> {
        val list: MutableList<AnalyticParams> = java.util.ArrayList()
        // A partly visible tile reports nothing, so the list stays empty until the whole view is
        // on screen.
        if (!UIUtils.isViewCompleteVisible(this)) return list
        val childBean: BaseNativeBean? = this.searchResultTopAreaBean
        childBean?.itemRefInfo?.let {
            // The title is added to the tile's local params before the expose item is built from
            // them.
            it.addLocalOneTrackParams("item_name", this.searchResultTopAreaBean?.title)
            NativeAnalyticUtils.createItemParams(it, isNotify = true)?.let { it1 -> list.add(it1) }
        }
        return list
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // Binding the same bean again is skipped, so rebinds do not repeat the image load.
        if ((data is SearchResultTopAreaBean) && searchResultTopAreaBean != data) {
            searchResultTopAreaBean = data
            searchResultTopAreaBean?.apply {
                // addItemView adds this view with the config's width and height before it binds,
                // so these are normally set; without params, both values fall back to -1.
                val width = this@SearchResultTopAreaItemView.layoutParams?.width ?: -1
                val height = this@SearchResultTopAreaItemView.layoutParams?.height ?: -1
                // The same placeholder drawable is used while loading and on error.
                GlideUtil.load(context, mImageView, UriUtils.getImageUrl(this.host, this.bgImg, width, height, 80), R.drawable.search_result_area_r18_placeholder, R.drawable.search_result_area_r18_placeholder, false)
            }
        }
    }

    /**
     * Inflation from the item layout calls this before onBindData, so mImageView is set by the
     * time binding uses it.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        initViews()
    }

    private fun initViews() {
        mImageView = findViewById(R.id.iv_top_area)
    }
}
