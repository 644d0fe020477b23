/*
 * Vertical app item for a detail page. After the base binding it hides the brief text and makes
 * the whole content view open the item through the banner jump helper, passing the item as JSON
 * with its ref info. It also fixes the icon size and corner radius, skips dark-mode handling, and
 * clears the content view's touch listener after inflation.
 */
package com.xiaomi.appuniverse.business_ui.today.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import org.json.JSONObject

open class TodayDetailTopicAppView
constructor(context: Context, attributeSet: AttributeSet?) :
    BaseVerticalItemView(context, attributeSet) {
    override fun onBindItem(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int,
        autoInitRefInfo: Boolean
    ) {
        super.onBindItem(iNativeContext, data, position, autoInitRefInfo)
        findViewById<View>(R.id.brief).visibility = View.GONE
        // Each bind replaces the listener, so a click always uses the latest item and context.
        contentView.setOnClickListener {
            performAppInfoClick(iNativeContext, data)
        }
    }

    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.dp_43_3)
    }

    override fun getAppIconRadius(): Int {
        return dp2Px(9.454545f)
    }

    override fun handleDarkMode() {
        //详情页面不处理暗黑和亮色模式
    }

    private fun performAppInfoClick(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        item: BaseNativeBean?
    ) {
        item?.let {
            JumpUtils.dealWithBannerJumps(
                iNativeContext, JSONObject(JSONParser.get().objectToJSON(item)),
                it.itemRefInfo
            )
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Runs after the base inflation step, so no touch listener remains on the content view.
        contentView.setOnTouchListener(null)
    }
}
