/*
 * Shows one app entry in a "today" list on top of the base vertical item view. Binding keeps the
 * base rendering, then hides the extra-info block and sends taps on the content view to the banner
 * jump handler. Icon size, icon radius, dark-mode handling and the press-end background are
 * overridden.
 */
package com.xiaomi.appuniverse.business_ui.today.view

import android.content.Context
import android.graphics.Color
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

class TodayListAppInfoItemView(context: Context, attrs: AttributeSet?) :
    BaseVerticalItemView(
        context, attrs
    ) {
    /**
     * Serializes the bean to a JSONObject and passes it, with its itemRefInfo, to the banner jump
     * handler; a null bean does nothing.
     */
    private fun performAppInfoClick(
        iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean?
    ) {
        data?.let {
            JumpUtils.dealWithBannerJumps(
                iNativeContext,
                JSONObject(JSONParser.get().objectToJSON(data)),
                data.itemRefInfo
            )
        }
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Base binding runs first, so the hiding below is applied after it.
        super.onBindData(iNativeContext, data, position)
        val extraInfoLayout = findViewById<View>(R.id.extra_info)
        extraInfoLayout.visibility = View.GONE
        // The listener captures this bind's data, and each rebind replaces it.
        contentView.setOnClickListener {
            performAppInfoClick(
                iNativeContext,
                data
            )
        }
    }

    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.dp_55)
    }

    override fun getAppIconRadius(): Int {
        // Converts the dp value to pixels each time it is called.
        return 14.545455f.dp2Px()
    }

    /**
     * No super call, so the base class's dark-mode handling does not run for this view.
     */
    override fun handleDarkMode() {
        // do nothing
    }

    /**
     * Clears the pressed background back to transparent.
     */
    override fun handlePressEnd() {
        contentView.setBackgroundColor(Color.TRANSPARENT)
    }
}
