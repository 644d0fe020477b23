/*
 * Shows a search-result header for one app, extending AladdinHeaderView, with a hot-news headline,
 * a description and an optional hot mark. onFinishInflate looks up these views and applies
 * dark-mode colours, so it must run before onBindData, which would otherwise touch unset lateinit
 * fields. onBindData lets the parent bind the app first, then copies the non-null hot-news fields
 * into the views.
 */
package com.xiaomi.appuniverse.common.component.search_app_hotnewes

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.component.search_app_top_ad.AladdinHeaderView
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ResourceUtils

/**
 * 应用热点展示view
 */
public class NativeSearchHotNewsAppView(
    context: Context,
    attrs: AttributeSet?
) : AladdinHeaderView(context, attrs), IBindable, INestedAnalyticInterface {

    /**
     * Set in onFinishInflate; reading any of these four fields earlier throws because they are
     * lateinit.
     */
    private lateinit var txtContent: TextView
    private lateinit var tvHotTitle: TextView
    private lateinit var hotMark: ImageView
    private lateinit var appView: LinearLayout

    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.dp_54_54)
    }

    override fun getAppIconRadius(): Int {
        return ResourceUtils.dp2px(13.09f)
    }

    /**
     * super runs first so that appInfoNative holds the new data before hotNewsInfo is read. If
     * hotNewsInfo is null, the title, description and hot-mark visibility all keep their previous
     * state.
     */
    public override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        super.onBindData(iNativeContext, data, position)
        val hotnewsInfo = appInfoNative.hotNewsInfo
        if (hotnewsInfo != null) {
            val briefShow = hotnewsInfo.briefShow
            // A null briefShow or desc leaves the old text in place instead of clearing it.
            if (briefShow != null) {
                tvHotTitle.text = briefShow
            }

            val desc = hotnewsInfo.desc
            if (desc != null) {
                txtContent.text = desc
            }
            // GONE rather than INVISIBLE, so an invalid mark takes up no layout space.
            hotMark.visibility = if (hotnewsInfo.isHotMarkValid()) View.VISIBLE else View.GONE
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The dark background is adapted on every inflate, and the block below adds further
        // dark-mode styling only when dark mode is enabled.
        DarkUtils.adaptDarkBackground(this)
        txtContent = findViewById(R.id.txt_content)
        tvHotTitle = findViewById(R.id.txt_hot_title)
        hotMark = findViewById(R.id.hot_mark)
        appView = findViewById(R.id.app_view)
        if (Client.isEnableDarkMode()) {
            // Both this view and contentView are cleared so that the dark background set above
            // shows through.
            this.setBackgroundColor(Color.TRANSPARENT)
            contentView.setBackgroundColor(Color.TRANSPARENT)
            DarkUtils.adaptDarkTextColorValue(
                tvHotTitle, resources.getColor(R.color.white_75_transparent)
            )
            DarkUtils.adaptDarkTextColorValue(
                txtContent, resources.getColor(R.color.white_50_transparent)
            )
            DarkUtils.adaptDarkBackground(appView, R.drawable.component_vertical_hotwords_dark_bg);
        }
    }

    override fun bindActionContainerData() {
        // The label is set before super so that the parent's binding of the action container uses
        // it.
        actionContainer.baseViewConfig.normalText = AppGlobals.getString(R.string.btn_install_check)
        super.bindActionContainerData()
    }
}
