/*
 * Shows a car recommendation card with a title, an optional "more" link, an optional source tip
 * and up to four car rows inflated into a container. onFinishInflate looks up the child views.
 * onBindData then fills them from a CarExploreData, rebuilding the rows only when the data differs
 * from what is already bound. Each row is a CarExploreItemView bound through addItemView, and a
 * click on a row or on the more link opens a mini-app page through JumpUtils with the ref info
 * tagged for tracking. Exposure params are gathered from the visible rows, and the more link sends
 * its own expose event whenever new data is bound.
 */
package com.xiaomi.appuniverse.common.component.car_explore.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.car_explore.CarExploreBean
import com.xiaomi.appuniverse.common.component.car_explore.CarExploreData
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.TextUtils
import kotlin.math.min
import org.json.JSONObject

/**
 * 车型推荐
 */
class CarExploreCardView(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(context, attrs), IBindable, IAnalyticInterface {

    private var root: LinearLayout? = null
    /**
     * Data currently bound, compared in onBindData so that binding the same data again is skipped.
     */
    private var carExploreData: CarExploreData? = null
    private var mTitleTextView: TextView? = null
    private var mMoreTextView: TextView? = null
    private var mContainerLayout: LinearLayout? = null
    private var mTipTextView: TextView? = null
    private var iNativeContext: INativeFragmentContext<BaseFragment>? = null


    /**
     * Inflates one row, adds it to the container with a top margin of 7.2727275 dp, and binds it.
     * The position and host are set on the bean before binding so the row can use them; for
     * example, the third bean gets index 2 and is shown with rank 3.
     */
    private fun addItemView(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        carExploreBean: CarExploreBean,
        index: Int,
        host: String?
    ) {
        val item = View.inflate(
            context,
            R.layout.component_car_explore_item_layout,
            null
        ) as CarExploreItemView
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dp2Px(7.2727275f)
        }
        // The listener captures this bean, so each click opens the row it was built for.
        item.setOnClickListener {
            onItemClick(iNativeContext, carExploreBean)
        }
        mContainerLayout?.addView(item, layoutParams)
        carExploreBean.initPos(index)
        carExploreBean.host = host
        item.onBindItem(iNativeContext, carExploreBean, index)
    }

    /**
     * Opens the detail page for a row. The bean is serialized to JSON, its itemDetailLink is put
     * under "url", and the ref info gets click_area "none_button" before the jump. Nothing happens
     * for a null bean or when serialization gives an empty string.
     */
    private fun onItemClick(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        carExploreBean: CarExploreBean?
    ) {
        if (carExploreBean != null) {
            val json = JSONParser.get().objectToJSON(carExploreBean)
            if (TextUtils.isEmpty(json)) {
                return
            }
            val jsonObject = JSONObject(json)
            jsonObject.put("url", carExploreBean.itemDetailLink)
            val refInfo = carExploreBean.itemRefInfo
            refInfo.addLocalOneTrackParams("click_area", "none_button")
            JumpUtils.openMinaApp(
                context,
                jsonObject,
                refInfo,
                iNativeContext.analyticsParams
            )
        }
    }

    /**
     * Called from onFinishInflate. Until then every view field is null, and the safe calls in the
     * bind code do nothing.
     */
    private fun initView() {
        root = findViewById(R.id.root)
        mTitleTextView = findViewById(R.id.title)
        mMoreTextView = findViewById(R.id.tv_more)
        mContainerLayout = findViewById(R.id.container)
        mTipTextView = findViewById(R.id.tv_tip)
    }

    /**
     * Opens the moreUrl page with "external" set to true, after tagging the card's ref info with a
     * fixed item_name label. Does nothing when no data has been bound.
     */
    internal fun onMoreTextClick(iNativeContext: INativeFragmentContext<BaseFragment>) {
        carExploreData?.let { carExploreData ->
            val jsonObject = JSONObject()
            jsonObject.put("url", carExploreData.moreUrl)
            jsonObject.put("external", true)
            val refInfo = carExploreData.itemRefInfo
            refInfo.addLocalOneTrackParams("item_name", "查看更多")
            JumpUtils.openMinaApp(
                context,
                jsonObject,
                refInfo,
                iNativeContext.analyticsParams
            )
        }
    }

    /**
     * Collects exposure params from rows that are VISIBLE, shown and have some on-screen area, and
     * each row then applies its own complete-visibility check. Returns an empty list when the
     * container is missing or has no children.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams> {
        val analyticParamsList = mutableListOf<AnalyticParams>()
        val childCount = mContainerLayout?.childCount ?: 0
        if (childCount <= 0) {
            return analyticParamsList
        }
        for (i in 0 until childCount) {
            val view = mContainerLayout?.getChildAt(i)
            if (view is CarExploreItemView
                && view.visibility == View.VISIBLE
                && view.isShown
                && view.getGlobalVisibleRect(Rect())
            ) {
                analyticParamsList += view.getExposeEventItems(isCompleteVisible)
            }
        }
        return analyticParamsList
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        dataBean: BaseNativeBean,
        position: Int
    ) {
        if (dataBean is CarExploreData) {
            // Equal data returns early, so the rows are not rebuilt and no second expose event is
            // sent.
            if (dataBean == this.carExploreData) {
                return
            }
            this.carExploreData = dataBean
            this.iNativeContext = iNativeContext
            // Old rows are cleared first; otherwise each bind would append new rows after the
            // previous ones.
            mContainerLayout?.removeAllViews()
            carExploreData?.let { item ->
                mTitleTextView?.text = item.title
                mMoreTextView?.also {
                    // Compared with true because the check may return null, and null hides the
                    // link just as false does.
                    if (item.isMoreUrlValid() == true) {
                        it.isVisible = true
                        it.setOnClickListener {
                            onMoreTextClick(iNativeContext)
                        }
                    } else {
                        it.isVisible = false
                    }
                }
                mTipTextView?.also {
                    if (item.isSourceDescValid() == true) {
                        it.isVisible = true
                        it.text = item.sourceDesc
                    } else {
                        it.isVisible = false
                    }
                }
                val list = item.list
                val host = carExploreData?.host
                // At most MAX_ITEM_SIZE rows are built. A list of 6 gives rows 0 to 3, a list of 2
                // gives two rows, and a null list gives none.
                list?.subList(0, min(list.size, MAX_ITEM_SIZE))
                    ?.forEachIndexed { index, carExploreBean ->
                        addItemView(iNativeContext, carExploreBean, index, host)
                    }
            }
            // Runs after the rows are built, once for each new data bind.
            moreTextExpose()
        }

    }

    /**
     * Tags the card's ref info with the same item_name label used by the click, then sends an
     * "expose" event, but only when createOneTrackParams returns non-null.
     */
    private fun moreTextExpose() {
        carExploreData?.let {
            val refInfo = it.itemRefInfo
            refInfo.addLocalOneTrackParams("item_name", "查看更多")
            OneTrackAnalyticUtils.createOneTrackParams(
                refInfo
            )?.apply {
                OneTrackAnalyticUtils.trackEvent("expose", this)
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
    }

    companion object {
        private const val MAX_ITEM_SIZE = 4
    }

}
