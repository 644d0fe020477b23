/*
 * Shows an app's first compatibility tag as an alert banner with a dark-mode-aware background and
 * logs a view event when it is shown. Unless the tag is a privacy-risk note or marked not
 * clickable, clicks go to the security-info handler with click tracking. bindData stores the
 * fragment context and then calls initView; both the view event and the listener use that context.
 */
package com.xiaomi.appuniverse.ui.detail.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import java.util.HashMap

class CompatAlertLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var tvCompatAlert: TextView
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    init {
        tvCompatAlert = LayoutInflater.from(context).inflate(R.layout.layout_compat_alert, this)
        .findViewById(R.id.tvCompatAlert)
    }

    fun bindData(iNativeContext: INativeFragmentContext<BaseFragment>, appBasicInfo: AppInfoV3) {
        this.iNativeContext = iNativeContext
        initView(appBasicInfo)
    }

    fun initView(
        appBasicInfo: AppInfoV3
    ) {
        // Only the first tag is used. A null list, an empty list or a first tag with null or empty
        // desc returns early, leaving visibility, text and listener unchanged.
        appBasicInfo.compatibilityTagList?.let {
            val tip = it.firstOrNull()
            if (tip != null) {
                if (tip.desc.isNullOrEmpty()) return
                setBackgroundResource(
                    DarkUtils.adaptDarkRes(
                        R.drawable.app_detail_compat_v3,
                        R.drawable.app_detail_compat_v3_dark
                    )
                )
                visibility = VISIBLE
                tvCompatAlert.text = tip.desc
                // Logged on every initView call that gets this far, so binding again logs the view
                // again.
                DetailTrackUtils.trackViewEvent(
                    iNativeContext,
                    "app_compatibility"
                )
                // The comparison is strict: clickable == null counts as clickable. Passing null
                // also drops a listener left by an earlier bind.
                if (tip.type == "privacyRiskDesc" || tip.clickable == false) {
                    setOnClickListener(null)
                    return
                }
                setOnClickListener {
                    // The handler receives the whole app info, not just the tag.
                    AppDetailUtils.handleClickSecurityInfo(iNativeContext, context, appBasicInfo)
                    DetailTrackUtils.trackClickEvent(
                        iNativeContext,
                        "app_compatibility"
                    )

                    val oneTrackMap = HashMap<String, Any?>()
                    // tip is captured when the listener is made, so the logged type and title
                    // match the tag shown.
                    oneTrackMap["item_type"] = tip.type
                    oneTrackMap["item_name"] = tip.title
                    DetailTrackUtils.trackOneTrackEvent(iNativeContext, "click", oneTrackMap)

                }
            }
        }
    }

}
