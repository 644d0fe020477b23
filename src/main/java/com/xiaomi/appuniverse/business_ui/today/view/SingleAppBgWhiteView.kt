/*
 * Variant of the transparent card that skips the parent's white text and button styling and only
 * sets a white background drawable behind the app row.
 */
package com.xiaomi.appuniverse.business_ui.today.view

import android.content.Context
import android.util.AttributeSet
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean

class SingleAppBgWhiteView : SingleAppBgTransparentView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun handleAppInfoColor(item: BaseNativeBean) {
        appInfoView.setBackgroundResource(R.drawable.today_white_app_info_bg)
    }
}
