/*
 * Shows an app's publisher name as a text row. Unless TalkBack adaptation is on, it also adds a
 * trailing arrow and a click that opens the same-developer apps page and logs two tracking events.
 * Callers must use bindData, which stores the fragment context and then runs initView. The click
 * handler reads that stored context at click time, so a click before binding would find the
 * lateinit field unset.
 */
package com.xiaomi.appuniverse.ui.detail.component

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.TalkBackUtil
import java.util.HashMap

class AppDeveloperTextView(context: Context, attrs: AttributeSet?) :
    AppCompatTextView(context, attrs) {

    /**
     * Assigned only in bindData; the click listener reads it later, when the click happens.
     */
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    private fun initView(appBasicInfo: AppInfoV3, needAdaptTheme: Boolean) {
        val developerInfo = appBasicInfo.developerInfo
        text = developerInfo?.publisherName
        // In TalkBack adaptation mode the arrow is removed and the method returns before this call
        // sets any click listener.
        if (TalkBackUtil.needAdaptTalkbackMode()) {
            setCompoundDrawables(null, null, null, null)
            return
        } else {
            // The dark arrow wins when either condition holds; for example, needAdaptTheme = true
            // on a device with dark mode off still gets the dark drawable.
            if (Client.isEnableDarkMode() || needAdaptTheme) {
                // The relative end slot places the arrow after the text in the current layout
                // direction: right in left-to-right, left in right-to-left.
                setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.detail_ic_arrow_right_dark,
                    0
                )
            } else {
                setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.detail_ic_arrow_right,
                    0
                )
            }
        }

        setOnClickListener {
            JumpUtils.openSameDevAppsPage(context, appBasicInfo, null)
            DetailTrackUtils.trackClickEvent(iNativeContext, "app_developer")

            val oneTrackMap = HashMap<String, Any?>()
            oneTrackMap["item_type"] = "app_info"
            oneTrackMap["item_name"] = context.getString(R.string.same_dev_apps)
            // Null when developerInfo is missing; the other keys are fixed values or a string
            // resource.
            oneTrackMap["item_id"] = appBasicInfo.developerInfo?.developerId
            oneTrackMap["show_type"] = "developerInfo"
            DetailTrackUtils.trackOneTrackEvent(iNativeContext, "click", oneTrackMap)
        }
    }

    fun bindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        appBasicInfo: AppInfoV3,
        needAdaptTheme: Boolean
    ) {
        // Stored before initView because the listener that initView installs reads this field when
        // clicked.
        this.iNativeContext = iNativeContext
        initView(appBasicInfo, needAdaptTheme)
    }
}
