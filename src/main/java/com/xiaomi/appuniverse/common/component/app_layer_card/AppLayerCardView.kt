/*
 * Shows a titled stack of app cards, up to three layers deep, laid out by a manager that tracks
 * one selected card. onBindData hands the filtered app list to the adapter, and the same list
 * backs exposure analytics, which report only the selected card. Playback calls go only to the
 * selected card view, and only if it implements IPlayable. A flag set by startOrResume and cleared
 * by pause or release controls whether selection changes start and pause cards. onFinishInflate
 * must run before binding, because it resolves the lateinit views.
 */
package com.xiaomi.appuniverse.common.component.app_layer_card

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.featured_gold.FeaturedGoldRecyclerView
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.common.utils.LayerCardLayoutManager
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ResourceUtils

import java.util.ArrayList

class AppLayerCardView constructor(
    context: Context, attrs: AttributeSet?
) : LinearLayout(context, attrs), IBindable, INestedAnalyticInterface, IPlayable,
    LayerCardLayoutManager.OnSelectChangedListener {

    private val mLayerCardLayoutManager = LayerCardLayoutManager()
    private val mLayerCardAdapter: AppLayerCardAdapter by lazy {
        AppLayerCardAdapter(context)
    }
    private lateinit var mRvAppLayerCard: FeaturedGoldRecyclerView
    private lateinit var mTitleView: CommonLabelView
    /**
     * The same instance goes to the adapter, which reverses it in place, so indexes here match
     * adapter positions.
     */
    private var mFilteredApps: List<AppInfoNative>? = null
    /**
     * Set only by startOrResume. While it is false, selection changes neither start nor pause card
     * videos.
     */
    private var mCanPlayVideo = false


    private fun initRecyclerView() {
        // Caps the visible stack at three cards and passes three dp offsets, converted to pixels,
        // to the manager.
        mLayerCardLayoutManager.maxLayerCount = 3
        mLayerCardLayoutManager.initLayerPadding(
            ResourceUtils.dp2px(10.7f), ResourceUtils.dp2px(14.81f), ResourceUtils.dp2px(18.18f)
        )
        mLayerCardLayoutManager.onSelectChangedListener = this
        mRvAppLayerCard = findViewById(R.id.rv_app_layer_card)
        mRvAppLayerCard.setHasFixedSize(true)
        mRvAppLayerCard.layoutManager = mLayerCardLayoutManager
        mRvAppLayerCard.isNestedScrollingEnabled = false
        mRvAppLayerCard.adapter = mLayerCardAdapter
        mRvAppLayerCard.setFlingScale(0.01)
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        if (isCompleteVisible) {
            mFilteredApps?.let {
                if (it.isNotEmpty()) {
                    // A selected position outside the list gives no items, so the method returns
                    // null.
                    val position = mLayerCardLayoutManager.selectedPosition
                    if (position in it.indices) {
                        val params = ArrayList<AnalyticParams>()
                        val appInfoBean = it[position]
                        // If no item params can be built, an empty list is returned rather than
                        // null.
                        NativeAnalyticUtils.createItemParams(appInfoBean.itemRefInfo)?.let { itemParams ->
                            params.add(itemParams)
                        }
                        return params
                    }
                }
            }
        }
        return null
    }

    /**
     * Asks only the selected card. Returns false when none is selected or it is not IPlayable.
     */
    override fun isPlaying(): Boolean {
        val selectedView = mLayerCardLayoutManager.selectedView
        if (selectedView is IPlayable) {
            return selectedView.isPlaying()
        }
        return false
    }

    override fun isSuitablePositionToPlay(): Boolean {
        val selectedView = mLayerCardLayoutManager.selectedView
        if (selectedView is IPlayable) {
            return selectedView.isSuitablePositionToPlay()
        }
        return false
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        if (data !is ListAppsData) {
            return
        }
        // A null result becomes an empty list, so the adapter shows no cards and exposure reports
        // return null.
        mFilteredApps = data.getFilteredApps() ?: ArrayList()
        mTitleView.onBindItem(iNativeContext, data.commonLabelData)
        // Setting the list also stores the context the adapter needs before it binds any row.
        mLayerCardAdapter.setList(mFilteredApps!!, iNativeContext)

    }


    override fun onFinishInflate() {
        super.onFinishInflate()
        mTitleView = findViewById(R.id.title)
        // Runs after the title is found, and both views must be resolved before onBindData.
        initRecyclerView()
    }

    override fun onSelectChanged(selectedPosition: Int, lastSelectedPosition: Int) {
        if (!mCanPlayVideo) {
            return
        }
        // Starts the new card before pausing the old one. A position that is not laid out gives
        // null, which fails the IPlayable check and is skipped.
        var view = mLayerCardLayoutManager.findViewByPosition(selectedPosition)
        if (view is IPlayable) {
            view.startOrResume()
        }
        view = mLayerCardLayoutManager.findViewByPosition(lastSelectedPosition)
        if (view is IPlayable) {
            view.pause()
        }
    }


    override fun pause() {
        // Clearing the flag first means later selection changes start nothing until startOrResume
        // runs again.
        mCanPlayVideo = false
        val selectedView = mLayerCardLayoutManager.selectedView
        if (selectedView is IPlayable) {
            selectedView.pause()
        }
    }

    override fun release() {
        // Like pause, this blocks later selection-driven starts, but it releases the selected card
        // instead of pausing it.
        mCanPlayVideo = false
        val selectedView = mLayerCardLayoutManager.selectedView
        if (selectedView is IPlayable) {
            selectedView.release()
        }
    }

    override fun startOrResume() {
        // The flag lets later selection changes start and pause cards, as well as starting the
        // currently selected one.
        mCanPlayVideo = true
        val selectedView = mLayerCardLayoutManager.selectedView
        if (selectedView is IPlayable) {
            selectedView.startOrResume()
        }
    }


}
