/*
 * Shows the developer-certification label on the app detail page only when the app info flags it,
 * and reports its clicks and exposure. bindData stores the fragment context and then runs
 * initView. initView sets visibility and the click handler, then asks for an exposure event. Both
 * trackers read the stored context later, so bindData must run before any click or posted check.
 */
package com.xiaomi.appuniverse.ui.detail.component

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.business_ui.detail.DeveloperCertificationActivity
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment

import java.util.HashMap

class DeveloperCertTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    
    /**
     * Set only by bindData; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    
    private fun initView(appInfo: AppInfoV3) {
        // showClientSign is nullable, so null counts the same as false and hides the view; the
        // click listener is attached only on the visible branch.
        visibility = if (appInfo.showClientSign == true) {
            setOnClickListener {
                val bundle = Bundle()
                bundle.putParcelable("refInfo", iNativeContext.pageRefInfo)
                DeveloperCertificationActivity.startDeveloperCertActivity(context, appInfo.packageName, bundle)
                val params = HashMap<String, Any?>()
                params["item_type"] = "app_info"
                params["item_name"] = "app_authenticated"
                DetailTrackUtils.trackOneTrackEvent(iNativeContext, "click", params)
                
            }
            View.VISIBLE
        } else {
            View.GONE
        }
        trackExposeDeveloperCert(appInfo)
    }
    
    private fun trackExposeDeveloperCert(appInfo: AppInfoV3) {
        if (appInfo.showClientSign == true) {
            // Posted so the visibility check runs after the pending layout pass; each bind sends
            // at most one expose event, and only if the view is fully on screen at that moment.
            post {
                if (UIUtils.isViewCompleteVisible(this)) {
                    val params = HashMap<String, Any?>()
                    params["item_type"] = "app_info"
                    params["item_name"] = "app_authenticated"
                    DetailTrackUtils.trackOneTrackEvent(iNativeContext, "expose", params)
                }
            }
        }
    }
    
    /**
     * 绑定应用信息数据
     */
    fun bindData(iNativeContext: INativeFragmentContext<BaseFragment>, appBasicInfo: AppInfoV3) {
        this.iNativeContext = iNativeContext
        initView(appBasicInfo)
        
    }
}
