/*
 * A bottom information block for an H5 app detail page, made of version, developer, permission and
 * privacy text views. bindData stores the shared fragment context and the detail. It then passes
 * each child view its piece of appInfo together with that context. If appInfo is null, no child is
 * bound and each keeps its inflated default. Every display helper reads iNativeContext, so the
 * helpers are only safe after bindData has assigned it.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.detail.component.AppDeveloperTextView
import com.xiaomi.appuniverse.ui.detail.component.PermissionsTextView
import com.xiaomi.appuniverse.ui.detail.component.PrivacyPolicyTextView
import com.xiaomi.appuniverse.ui.detail.component.VersionNameTextView

class AppInfoViewH5(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs) {

    private lateinit var appDetail: AppDetailV3
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    init {
        LayoutInflater.from(context).inflate(R.layout.app_info_view_h5, this)
    }

    private fun displayAppInfo(appInfo: AppInfoV3) {
        findViewById<VersionNameTextView>(R.id.tv_app_version_bottom).bindData(iNativeContext, appInfo.versionName)
    }

    private fun displayDeveloperInfo(appInfo: AppInfoV3) {
        // The whole appInfo is passed here with a fixed false flag, while the other children
        // receive single fields.
        findViewById<AppDeveloperTextView>(R.id.tv_app_developer_bottom).bindData(iNativeContext, appInfo, false)
    }

    private fun displayPermissionAndPrivacy(appInfo: AppInfoV3) {
        findViewById<PermissionsTextView>(R.id.tv_app_permission_bottom).bindData(iNativeContext, appInfo.appId)
        // The privacy view receives two values from extraData. Both become null when extraData is
        // absent, and the child view handles that case.
        findViewById<PrivacyPolicyTextView>(R.id.tv_app_privacy_bottom).bindData(
            iNativeContext,
            appInfo.appId,
            appInfo.extraData?.appPrivacy,
            appInfo.extraData?.privacyUrl
        )
    }

    fun bindData(iNativeContext: INativeFragmentContext<BaseFragment>, appDetail: AppDetailV3) {
        this.iNativeContext = iNativeContext
        this.appDetail = appDetail
        // The order of the three calls decides the order in which the children are bound. None of
        // them depends on another.
        appDetail.appInfo?.run {
            displayAppInfo(this)
            displayDeveloperInfo(this)
            displayPermissionAndPrivacy(this)
        }
    }
}
