/*
 * Binds a search top-ad app item that shows an app row plus an optional decide bar built from the
 * app's detail info. onBindData stores the bean and context and binds the inner app view. If
 * detailInfo is already parsed, it binds the decide bar at once; otherwise it parses the raw
 * detail string on the IO dispatcher inside the UI context's coroutine scope and binds afterwards.
 * The margin and range background steps follow in the same call, so they can run before an
 * asynchronous bind finishes. onFinishInflate must run before any bind, because it sets the
 * lateinit child views.
 */
package com.xiaomi.appuniverse.common.component.search_app_top_ad

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.DecideBarAdapter
import com.xiaomi.appuniverse.business_ui.detail.DecideBarView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.DetailInfo
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.HeaderCardInfo
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.JSONParser
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NativeSearchTopAdDetailAppView : NativeSearchTopAdBaseAppView, IBindable {

    private lateinit var appView: NativeSearchTopAdAppView
    private lateinit var basInfoView: DecideBarView
    private lateinit var dividerBottom: View
    private lateinit var dividerTop: View
    var iNativeContext: INativeFragmentContext<BaseFragment>? = null
    var appInfoNative: AppInfoNative? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Shows the decide bar only when the bean's detailInfo is non-null, and hides it otherwise.
     * The click listener is installed only on the visible path.
     */
    fun bindDetailData(iNativeContext: INativeFragmentContext<BaseFragment>) {
        if (appInfoNative?.detailInfo != null) {
            basInfoView.isVisible = true
            basInfoView.bindData(
                iNativeContext,
                appInfoNative?.detailInfo?.headerCardInfos,
                false
            )
            basInfoView.decideBarAdapter?.setDarkModeRes(
                listOf(R.color.black_90_transparent, R.color.white_80_transparent),
                listOf(R.color.color_666666, R.color.white_30_transparent)
            )
            initAction(iNativeContext)
        } else {
            basInfoView.isVisible = false
        }
    }

    private fun initAction(iNativeContext: INativeFragmentContext<BaseFragment>) {
        // The click handler ignores the tapped card and its position. It reads appInfoNative at
        // click time, serializes the whole bean to JSON and passes it with itemRefInfo to the
        // banner jump handler, so every card leads to the same jump for the current bean. If the
        // bean is null at that moment, the click does nothing.
        basInfoView.setOnItemClickListener(object : DecideBarAdapter.OnItemClickListener {
            override fun onItemClick(cardInfo: HeaderCardInfo, position: Int) {
                appInfoNative?.let {
                    JumpUtils.dealWithBannerJumps(
                        iNativeContext,
                        JSONObject(JSONParser.get().objectToJSON(it)),
                        it.itemRefInfo
                    )
                }
            }
        })
    }

    /**
     * Sets the bar's bottom margin to 9.09 dp in dark mode and 10.9 dp otherwise, converted with
     * dp2Px. Nothing changes if the view's params are not ConstraintLayout params.
     */
    private fun updateBasInfoViewMarginBottom() {
        val layoutParams = basInfoView.layoutParams as? ConstraintLayout.LayoutParams
        layoutParams?.apply {
            bottomMargin = dp2Px(
                if (Client.isEnableDarkMode()) {
                    9.09F
                } else {
                    10.9F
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
        // When appInfo is null, this call leaves the decide bar's visibility as it was.
        data.appInfo?.let { appInfo ->
            if (appInfoNative?.detailInfo != null) {
                bindDetailData(iNativeContext)
            } else {
                // Parse the raw detail info off the UI thread, then bind it
                iNativeContext.uiContext.launch {
                    appInfoNative?.let {
                        // The parsed value is stored on the bean, so a later bind of the same bean
                        // takes the synchronous branch.
                        it.detailInfo = withContext(Dispatchers.IO) {
                            JSONParser.get()
                                .fromJSONUnsafe(appInfo.detailInfo, DetailInfo::class.java)
                        }
                    }
                    // If parsing yields null, bindDetailData hides the bar.
                    bindDetailData(iNativeContext)
                }
            }
        }
        updateMarginBottom(iNativeContext.uiContext)
        updateBasInfoViewMarginBottom()
        handleRangeBgColor(appInfoNative, dividerTop, dividerBottom)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        appView = findViewById(R.id.app_view)
        basInfoView = findViewById(R.id.basInfoView)
        dividerBottom = findViewById(R.id.divider_bottom)
        dividerTop = findViewById(R.id.divider_top)
    }
}
