/*
 * Sets the privacy-policy label text and opens the privacy page on tap, with click reporting. Both
 * bindData overloads assign the fragment context first, because initView reads it right away to
 * build the title through getPrivacyTitle, not only on click. The three-value path reports via
 * DetailTrackUtils. The refInfo path limits the title in some locales and sends a native ad click
 * event whose position comes from componentType. It also sends a OneTrack click event when its
 * params exist.
 */
package com.xiaomi.appuniverse.ui.detail.component

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment

class PrivacyPolicyTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    private fun initView(appId: Long?, appPrivacy: String?, privacyUrl: String?) {
        // The title is built from appPrivacy through the context and replaces whatever text the
        // layout set.
        text = AppDetailUtils.getPrivacyTitle(iNativeContext, appPrivacy)
        //跳转到隐私页面
        setOnClickListener {
            // appId may be null and is passed through unchanged to the click report.
            AppDetailUtils.openPrivacyPage(context, appPrivacy, privacyUrl, iNativeContext)
            DetailTrackUtils.detailTrackClick(iNativeContext, appId, text.toString(), "app_info", "detail_privacy_details",
                "detail_privacy_details")
        }
    }

    fun bindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        appId: Long?, appPrivacy: String?, privacyUrl: String?
    ) {
        this.iNativeContext = iNativeContext
        initView(appId, appPrivacy,privacyUrl)
    }
    fun bindData(iNativeContext: INativeFragmentContext<BaseFragment>,  appPrivacy: String?, privacyUrl: String?,
        componentType: String,
        refInfo: RefInfo
    ) {
        this.iNativeContext = iNativeContext
        initView(appPrivacy,privacyUrl,componentType,refInfo)
    }

    private fun initView(appPrivacy: String?, privacyUrl: String?,componentType: String,refInfo: RefInfo) {
        val privacyTextValue = AppDetailUtils.getPrivacyTitle(iNativeContext, appPrivacy)
        // In checkEnOrBoLocale locales the title goes through limitTextNumber with 6; elsewhere it
        // is set as returned.
        text = if (AppDetailUtils.checkEnOrBoLocale()) {
            AppDetailUtils.limitTextNumber(privacyTextValue, 6)
        } else {
            privacyTextValue
        }
        setOnClickListener {
            AppDetailUtils.openPrivacyPage(context, appPrivacy, privacyUrl, iNativeContext)
            //原生打点上报
            val analyticsParamsNative = NativeAnalyticUtils.createItemParams(refInfo)
            analyticsParamsNative?.let {
                // For componentType "detail" this gives "detail.privacyUrl_0"; item_name is the
                // text shown at the moment of the tap.
                analyticsParamsNative.add("pos", componentType + ".privacyUrl_0")
                analyticsParamsNative.add("item_name", text.toString())
                analyticsParamsNative.add("clickType", "detail_privacy_details")
                NativeAnalyticUtils.trackNativeAdClickEvent(iNativeContext.analyticsParams, analyticsParamsNative)
            }
            //onetrack上报
            val params = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
            // The OneTrack event is skipped when createOneTrackParams returns null.
            if (params != null){
                OneTrackAnalyticUtils.trackEvent("click", params)
            }
        }
    }

}
