/*
 * Binds an AppInfoNative bean into a compact app card showing the label, name, icon, developer,
 * version, permission and privacy links, and a download button. onFinishInflate underlines the
 * permission and privacy texts once, and onBindData fills the views on each bind. On the UI
 * context, a coroutine loads the download reference info on the IO dispatcher and then rebinds the
 * action container. The bound bean is kept in appInfoNative and returned by
 * getItemRefInfoInterface.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.detail.component.PermissionsTextView
import com.xiaomi.appuniverse.ui.detail.component.PrivacyPolicyTextView
import com.xiaomi.appuniverse.ui.detail.component.VersionNameTextView
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.TextUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MiniCardRecAppView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs),
    IBindable,
    ISimpleAnalyticInterface {
    /**
     * Set on each bind and read later by the coroutine and getItemRefInfoInterface. Reading it
     * before the first onBindData throws.
     */
    lateinit var appInfoNative: AppInfoNative
    /**
     * Evaluated once, when the view is constructed, and passed to the icon loader on every bind.
     */
    var borderColor = Color.parseColor(if (Client.isEnableDarkMode()) "#33FFFFFF" else "#1A000000")
    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // Unchecked cast, so any other BaseNativeBean subtype throws ClassCastException here.
        val bean = data as AppInfoNative

        appInfoNative = bean

        val actionContainer = findViewById<ActionContainer>(R.id.actionContainer)

        val baseViewConfig = actionContainer.baseViewConfig

        // When this is null, the button keeps its default text and size, and the later rebind uses
        // the overload without the extra argument.
        val actionContainerConfig = iNativeContext.getActionContainerConfig(null, baseViewConfig)

        if (actionContainerConfig != null) {
            actionContainerConfig.normalText = AppGlobals.getResources().getString(R.string.btn_download_text)
            actionContainerConfig.normalTextSize = AppGlobals.getResources().getDimension(R.dimen.sp_px_40)
            actionContainerConfig.transparentBg = false

            // Width and height are written into the existing params object in place.
            val params = actionContainer.layoutParams
            params.width = AppGlobals.getResources().getDimensionPixelSize(R.dimen.px_180)
            params.height = AppGlobals.getResources().getDimensionPixelSize(R.dimen.px_96)
        }

        // With label data, the label is bound and the title typeface is reset to normal. Without
        // it, the label is hidden.
        bean.labelData?.let {
            findViewById<CommonLabelView>(R.id.label).onBindItem(iNativeContext, it)
            findViewById<TextView>(R.id.title).typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        } ?: run {
            findViewById<View>(R.id.label).visibility = View.GONE
        }

        // Without appInfo, binding stops here, and the name, icon, developer, version, download
        // rebind, permissions and privacy views keep their earlier content.
        val appInfo = appInfoNative.appInfo ?: return

        // adaptDisplayName wins when present; otherwise displayName is rendered as HTML-styled
        // text.
        findViewById<TextView>(R.id.tvAppName).text =
            appInfoNative.adaptDisplayName ?: TextUtils.getHtmlStyleText(appInfo.displayName)
        val thumbnail = appInfoNative.thumbnail
        val iconUrl = ImageUtils.getIconUrl(appInfo, thumbnail, appInfoNative.host)
        ImageUtils.loadNativeAppIcon(
            findViewById<ImageView>(R.id.ivAppIcon), dp2Px(61.09f), dp2Px(61.09f), iconUrl, dp2Px(13.09f),
            borderColor, appInfo.isNeedShowDynamicIcon
        )
        findViewById<TextView>(R.id.tvAppDeveloper).text = appInfoNative.publisherName
        findViewById<VersionNameTextView>(R.id.tvAppVersion).bindData(iNativeContext, appInfo.versionName)

        // 在后台线程获取下载来源信息后重新绑定下载按钮
        iNativeContext.uiContext.launch {
            // getDownloadRefInfo runs off the main thread, and execution resumes on uiContext to
            // touch views.
            val refInfo = withContext(Dispatchers.IO) {
                appInfoNative.getDownloadRefInfo(
                    iNativeContext
                )
            }
            // Repeats the earlier null check, so the argument 5 is passed only when the config was
            // adjusted above.
            if (actionContainerConfig != null) {
                findViewById<ActionContainer>(R.id.actionContainer).rebindForNative(appInfoNative, refInfo, 5)
            } else {
                findViewById<ActionContainer>(R.id.actionContainer).rebindForNative(appInfoNative, refInfo)
            }
        }

        findViewById<PermissionsTextView>(R.id.permissions).bindData(iNativeContext, appInfoNative.appId)
        // Privacy text and URL come from the extraData keys "appPrivacy" and "privacyUrl". A
        // missing map or key yields null.
        findViewById<PrivacyPolicyTextView>(R.id.privacyPolicy).bindData(
            iNativeContext,
            appInfoNative.appId,
            appInfoNative.extraData?.get("appPrivacy")?.toString(),
            appInfoNative.extraData?.get("privacyUrl")?.toString()
        )
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Styling is done here once after inflation, not per bind. Assigning flags replaces all
        // existing paint flags, which is why antialiasing is set again afterwards.
        findViewById<View>(R.id.label).setBackgroundColor(Color.TRANSPARENT)
        findViewById<PermissionsTextView>(R.id.permissions).paint.apply {
            flags = Paint.UNDERLINE_TEXT_FLAG
            isAntiAlias = true
        }
        findViewById<PrivacyPolicyTextView>(R.id.privacyPolicy).paint.apply {
            flags = Paint.UNDERLINE_TEXT_FLAG
            isAntiAlias = true
        }
    }

    /**
     * Returns the bean from the most recent onBindData.
     */
    override fun getItemRefInfoInterface(): AppInfoNative {
        return appInfoNative
    }
}
