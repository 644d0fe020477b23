package com.xiaomi.appuniverse.common.component.search_app_top_ad

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client

class NativeSearchTopAdNormalAppView : NativeSearchTopAdBaseAppView, IBindable {

    var appInfoNative: AppInfoNative? = null
    private lateinit var appView: NativeSearchTopAdAppView
    private lateinit var dividerBottom: View
    private lateinit var dividerTop: View
    var iNativeContext: INativeFragmentContext<BaseFragment>? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Sets the icon's bottom margin to 6.18 dp in dark mode and 9.82 dp otherwise, converted with
     * dp2Px. It is skipped when the icon's params are not ConstraintLayout params.
     */
    private fun updateAppIconMarginBottom() {
        val layoutParams = appView.appIconIv.layoutParams as? ConstraintLayout.LayoutParams
        layoutParams?.apply {
            bottomMargin = dp2Px(
                if (Client.isEnableDarkMode()) {
                    6.18F
                } else {
                    9.82F
                }
            )
        }
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int,
    ) {
        // Throws ClassCastException if data is not an AppInfoNative.
        this.appInfoNative = data as AppInfoNative
        this.iNativeContext = iNativeContext
        appView.onBindData(iNativeContext, data, position)
        updateMarginBottom(iNativeContext.uiContext)
        handleRangeBgColor(appInfoNative, dividerTop, dividerBottom)
        updateAppIconMarginBottom()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        appView = findViewById(R.id.app_view)
        dividerBottom = findViewById(R.id.divider_bottom)
        dividerTop = findViewById(R.id.divider_top)
    }
}
