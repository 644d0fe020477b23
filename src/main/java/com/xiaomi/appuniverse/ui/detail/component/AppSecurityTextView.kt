/*
 * Shows an app's security-info title. A click hands handling to
 * AppDetailUtils.handleClickSecurityInfo, then logs a click event and a one-track event carrying
 * the security type and title. bindData stores the fragment context before initView runs, and the
 * listener reads it at click time.
 */
package com.xiaomi.appuniverse.ui.detail.component

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.ui.BaseFragment
import java.util.HashMap

class AppSecurityTextView(context: Context, attrs: AttributeSet?) :
    AppCompatTextView(context, attrs) {

    /**
     * Assigned in bindData; reading it before that throws.
     */
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    private fun initView(appBasicInfo: AppInfoV3) {
        val securityInfo = appBasicInfo.securityInfo
        // A null securityInfo leaves the text null.
        text = securityInfo?.title
        setOnClickListener {
            AppDetailUtils.handleClickSecurityInfo(iNativeContext, context, appBasicInfo)
            DetailTrackUtils.trackClickEvent(iNativeContext, "app_secure_infos")

            val oneTrackMap = HashMap<String, Any?>()
            // Both values are read again at click time from appBasicInfo and are null when
            // securityInfo is absent.
            oneTrackMap["item_type"] = appBasicInfo.securityInfo?.type
            oneTrackMap["item_name"] = appBasicInfo.securityInfo?.title
            DetailTrackUtils.trackOneTrackEvent(iNativeContext, "click", oneTrackMap)
        }
    }

    fun bindData(iNativeContext: INativeFragmentContext<BaseFragment>, appBasicInfo: AppInfoV3) {
        this.iNativeContext = iNativeContext
        initView(appBasicInfo)
    }

}
