/*
 * A game-video list item built on the horizontal category card, with an optional label header
 * above it. createConfig returns a VerticalGameVideoListViewConfig tied to this view and
 * appItemView. onFinishInflate must find the label view before any bind, because onBindData uses
 * the lateinit commonLabelView. Binding runs the base card's binding first, then shows or hides
 * the header based on the item's label data.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.cards.HorizontalCategoryCardsItemView
import com.xiaomi.appuniverse.common.component.cards.VideoItemConfig
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.CommonLabelData
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.ui.BaseFragment

class VerticalGameVideoListView(
    context: Context, attrs: AttributeSet?
) : HorizontalCategoryCardsItemView(context, attrs) {
    lateinit var commonLabelView: CommonLabelView

    override fun createConfig(nativeItemUiConfig: ComponentUiConfig?): VideoItemConfig {
        return VerticalGameVideoListViewConfig(this, appItemView)
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int
    ) {

        super.onBindData(iNativeContext, data, position)
        // Data that is not an AppInfoNative throws ClassCastException here.
        val labelData: CommonLabelData? = (data as AppInfoNative).labelData
        if (labelData != null) {
            // Whether the title is hidden or the label data is null, the header is gone and the
            // padding becomes px_10 at the top and 0 on the other three sides.
            if (!labelData.showTitle()) {
                setPadding(0, resources.getDimensionPixelSize(R.dimen.px_10), 0, 0)
                commonLabelView.visibility = View.GONE
                return
            } else {
                commonLabelView.visibility = View.VISIBLE
            }
            // Reached only when the label data exists and its title is shown.
            commonLabelView.onBindItem(iNativeContext, labelData)
        } else {
            commonLabelView.visibility = View.GONE
            setPadding(0, resources.getDimensionPixelSize(R.dimen.px_10), 0, 0)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        commonLabelView = findViewById(R.id.common_label)
    }

}
