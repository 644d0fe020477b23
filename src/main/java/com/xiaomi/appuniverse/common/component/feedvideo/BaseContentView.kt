/*
 * Abstract base for the feed content views. After inflation it finds the name, icon and clickable
 * content views and wires the click to jumpToDetail. onBindData stores the item and context, shows
 * the display name and loads the icon, with subclasses giving the icon size and corner radius. A
 * click opens the item either through the in-app jump helper, with the item serialized to JSON, or
 * through the market deep link, and then reports the click.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.JumpMarketDpUtil

import org.json.JSONObject

abstract class BaseContentView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    private var displayName: TextView? = null
    protected var appIconUrl: String = ""
    private var appIcon: ImageView? = null
    abstract fun getAppIconSize(): Int
    abstract fun getAppIconRadius(): Int
    protected var contentView: View? = null
    var appInfoNative: AppInfoNative? = null
    var iNativeContext: INativeFragmentContext<BaseFragment>? = null
    /**
     * Computed once when the view is constructed, so this instance does not pick up a later dark
     * mode change.
     */
    protected var borderColor = Color.parseColor(if (Client.isEnableDarkMode()) "#33FFFFFF" else "#1A000000")

    private fun initView() {
        contentView = findViewById(R.id.content)
        displayName = findViewById(R.id.app_display_name)
        appIcon = findViewById(R.id.app_icon)
    }

    private fun initEvent() {
        contentView?.setOnClickListener { jumpToDetail() }
    }

    fun jumpToDetail() {
        if (Client.useSelfDownload()) {
            // If serialization gives null, the method returns here: no jump happens and
            // trackContentClick is skipped.
            val jsonObjectStr = JSONParser.get().objectToJSON(appInfoNative) ?: return
            // A null iNativeContext skips the jump but still falls through to the click report.
            iNativeContext?.let { context ->
                val data = JSONObject(jsonObjectStr)
                JumpUtils.dealWithBannerJumps(
                    context, data, appInfoNative?.refInfo,
                    null, null, false, false, false
                )
            }
        } else {
            appInfoNative?.appInfo?.let {
                JumpMarketDpUtil.handleOpenMarketDp(it, 3)
            }
        }
        trackContentClick()
    }

    open fun loadIcon(appInfo: AppInfo?) {
        if(null != appInfo) {
            val iconUrl = ImageUtils.getIconUrl(
                appInfo,
                appInfoNative?.thumbnail,
                appInfoNative?.host)
            // Keeps the last URL so that binding the same icon again does not reload the image.
            if (appIconUrl != iconUrl) {
                appIconUrl = iconUrl
                val appIconSize = getAppIconSize()
                ImageUtils.loadNativeAppIcon(
                    appIcon, appIconSize, appIconSize, appIconUrl,
                    getAppIconRadius(), borderColor, appInfo.isNeedShowDynamicIcon)
            }
        }
    }

    open fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: AppInfoNative) {
        // Both fields are set before loadIcon, which reads thumbnail and host from appInfoNative.
        this.appInfoNative = data
        this.iNativeContext = iNativeContext
        displayName?.text = appInfoNative?.displayName
        loadIcon(appInfoNative?.appInfo)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // initView must run first, because initEvent attaches the listener to contentView, which
        // would otherwise still be null.
        initView()
        initEvent()
    }

    open fun trackContentClick() {
        // Nothing is reported when itemRefInfo is null. Subclasses can override this to report
        // differently.
        appInfoNative?.itemRefInfo?.let {
            val paramsMap = HashMap<String, Any?>()
            paramsMap["click_area"] = "none_button"
            OneTrackAnalyticUtils.trackEvent("click", paramsMap, it)
        }
    }

}
