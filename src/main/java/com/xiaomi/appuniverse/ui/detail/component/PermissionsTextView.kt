/*
 * Makes the permissions label open PermissionActivity for an app and report the tap. Each bindData
 * overload stores the fragment context before calling its matching initView, because the click
 * handlers read it. The two-argument path reports through DetailTrackUtils. The four-argument path
 * also shortens the label in some locales, sends a native item event built from refInfo and a
 * OneTrack event, and may recolor the text.
 */
package com.xiaomi.appuniverse.ui.detail.component

import android.content.Context
import android.content.Intent
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.permission.PermissionActivity
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.TalkBackUtil

class PermissionsTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    private fun initView(appId: Long?) {
        // Without an id the view gets no click listener, so taps do nothing.
        if (appId == null) {
            return
        }
        setOnClickListener {
            val intent = Intent(context, PermissionActivity::class.java)
            intent.putExtra("appId", appId)
            context.startActivity(intent)
            // The label text is read when the tap happens, so any shortening already applied is
            // what gets reported.
            DetailTrackUtils.detailTrackClick(iNativeContext, appId, text.toString(), "app_info", "detail_app_permission",
                "detail_app_permission")
        }
    }

    fun bindData(iNativeContext: INativeFragmentContext<BaseFragment>, appId: Long?) {
        this.iNativeContext = iNativeContext
        initView(appId)
    }

    private fun initView(appId: Long?, refInfo: RefInfo, componentType: String) {
        if (appId == null) {
            return
        }
        // Only in checkEnOrBoLocale locales is the layout text passed through limitTextNumber with
        // 6; other locales keep it unchanged.
        if (AppDetailUtils.checkEnOrBoLocale()) {
            val originalText = text as String
            text = AppDetailUtils.limitTextNumber(originalText, 6)
        }
        //跳转到权限描述页面
        setOnClickListener {
            val intent = Intent(context, PermissionActivity::class.java)
            intent.putExtra("appId", appId)
            context.startActivity(intent)
            //原生打点上报
            val analyticsParamsNative = NativeAnalyticUtils.createItemParams(refInfo)
            // Skipped when createItemParams gives null; the OneTrack event below is still checked
            // on its own.
            analyticsParamsNative?.let {
                // With componentType "detail" the position becomes "detail.permissionDetail_0".
                analyticsParamsNative.add("pos", componentType + ".permissionDetail_0")
                analyticsParamsNative.add("item_name", text.toString())
                analyticsParamsNative.addExt("clickType", "detail_app_permission")
                NativeAnalyticUtils.trackNativeClickEvent(iNativeContext.analyticsParams, analyticsParamsNative)
            }
            //onetrack上报
            val params = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
            // No OneTrack event is sent when createOneTrackParams returns null.
            if (params != null){
                OneTrackAnalyticUtils.trackEvent("click", params)
            }
        }
        // Both dark mode and the TalkBack adaptation check must hold before the dark security
        // color is applied.
        if (Client.isEnableDarkMode() && TalkBackUtil.needAdaptTalkbackMode()) {
            setTextColor(resources.getColor(R.color.app_detail_security_bg_dark))
        }
    }

    fun bindData(
        iNativeContext: INativeFragmentContext<BaseFragment>, appId: Long?,
        refInfo: RefInfo, componentType: String
    ) {
        this.iNativeContext = iNativeContext
        initView(appId,refInfo, componentType)
    }
}
