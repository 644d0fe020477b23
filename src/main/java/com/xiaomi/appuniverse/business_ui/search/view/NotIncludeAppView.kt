/*
 * Renders one search list row for an app given as NotIncludeData: its name, an optional reason
 * line in a fixed color, an action button and an icon loaded through Glide. Views are looked up
 * once in onFinishInflate, so the class works only when inflated from a layout containing those
 * ids. onBindData must run before getItemRefInfoInterface, which returns the bound data for
 * analytics.
 */
package com.xiaomi.appuniverse.business_ui.search.view

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.componentbeans.NotIncludeData
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.utils.appendColorText
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.animTouchBgDefault
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.UriUtils

class NotIncludeAppView(context: Context?, attrs: AttributeSet?) :
    RelativeLayout(context, attrs),
    IBindable, ISimpleAnalyticInterface {
    private lateinit var appIconIv: ImageView
    private lateinit var displayNameTv: TextView
    private lateinit var briefTv: TextView
    private lateinit var actionButton: ActionContainer

    private lateinit var notIncludeData: NotIncludeData

    override fun onFinishInflate() {
        super.onFinishInflate()
        appIconIv = findViewById(R.id.app_icon)
        displayNameTv = findViewById(R.id.display_name)
        briefTv = findViewById(R.id.brief)
        actionButton = findViewById(R.id.download_btn)
        animTouchBgDefault()
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int,
    ) {
        // Any other bean type fails here with ClassCastException; after the cast, smart casting
        // lets data be read as NotIncludeData.
        data as NotIncludeData
        notIncludeData = data
        displayNameTv.text = data.appName
        // When reason is null the brief view is not touched, so it keeps whatever text it had from
        // an earlier bind.
        data.reason?.let {
            briefTv.text = SpannableStringBuilder().appendColorText(it, -0x10000)
        }
        actionButton.bindNoStateButton(2)
        val packageName = null
        // The URL is built from data.appIcon alone, with a null package name.
        val url = UriUtils.getImageUrl(packageName, data.appIcon, -1, -1, 80)
        val dimen = resources.getDimensionPixelSize(R.dimen.dp_54_54)
        GlideUtil.loadNativeCornerAppIcon(
            context, appIconIv, dimen, dimen, url,
            R.drawable.place_holder_icon, R.drawable.place_holder_icon, 27
        )
    }

    /**
     * Throws UninitializedPropertyAccessException if called before onBindData has set
     * notIncludeData.
     */
    override fun getItemRefInfoInterface(): ItemRefInfoInterface = notIncludeData
}
