/*
 * Binds one "today" app entry into a CommonAppItem card and styles it from the colors the data
 * bean supplies. rebind swaps in the new TodayAppData, copies its app and ref info, adds tracking
 * extras, rebinds the action button and then runs initView. initView sets the background, the text
 * colors and either a flat or a three-stop gradient install button. Click and exposure tracking
 * are passed to the bound TodayAppData.
 */
package com.xiaomi.appuniverse.ui.today

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import com.xiaomi.appuniverse.ui.CommonAppItem
import com.xiaomi.appuniverse.ui.today.beans.TodayAppData
import com.xiaomi.appuniverse.ui.today.beans.TodayDataBean
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.Log

class TodayInstallAppView(context: Context, attrs: AttributeSet) : CommonAppItem(context, attrs) {

    private val TAG = "TodayInstallAppView"

    private var todayAppData: TodayAppData? = null

    fun rebind(todayDataBean: TodayDataBean, todayAppData: TodayAppData) {
        // An empty or null app list returns before unbind, so the card keeps whatever it showed
        // before.
        if (todayDataBean.getListApp() == null || todayDataBean.getListApp().size < 1) {
            return
        }
        isClickable = false
        ignoreDetachedFromWindow = true
        // Clears the previous binding before appInfo and refInfo are replaced.
        unbind()
        this.todayAppData = todayAppData
        appInfo = todayAppData.appInfo
        refInfo = todayAppData.refInfo
        // Tracking extras go on the same refInfo that is handed to actionContainer below.
        refInfo.addExtraParam("ad", appInfo?.ads)
        refInfo.addExtraParam("ex", appInfo?.ext)
        refInfo.addExtraParam("pName", appInfo?.packageName)
        refInfo.addExtraParam("appId", appInfo?.appId)
        actionContainer?.rebind(appInfo, refInfo)
        rebindCommon()
        // Styling runs last, after rebindCommon, so these colors are what the card finally shows.
        initView(todayDataBean)
    }

    private fun initView(todayDataBean: TodayDataBean) {
        visibility = View.VISIBLE
        name.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        try {
            if (ColorUtils.isTransparentColor(todayDataBean.getInstallCardBg())) {
                setBackgroundColor(Color.TRANSPARENT)
            } else {
                setBackgroundColor(ColorUtils.stringToColorInt(todayDataBean.getInstallCardBg()))
            }
            name.setTextColor(ColorUtils.stringToColorInt(todayDataBean.getInstallCardTextColor()))
            line?.setBackgroundColor(ColorUtils.stringToColorInt(todayDataBean.getInstallCardTextColor()))
            size?.setTextColor(ColorUtils.stringToColorInt(todayDataBean.getInstallCardTextColor()))
            introWord?.setTextColor(ColorUtils.stringToColorInt(todayDataBean.getInstallCardTextColor()))
            // The start color serves both as the flat button color and as the first gradient stop.
            val defColor = ColorUtils.stringToColorInt(todayDataBean.getInstallBtn_StartColor())
            when (todayDataBean.isGradientColor()) {
                true -> {
                    val colors = IntArray(3)
                    colors[0] = defColor
                    colors[1] = ColorUtils.stringToColorInt(todayDataBean.getInstallBtn_CenterColor())
                    colors[2] = ColorUtils.stringToColorInt(todayDataBean.getInstallBtn_EndColor())
                    // The angle text is split on "-", so "0-90" becomes the two strings "0" and
                    // "90", passed as varargs.
                    val stringArray = todayDataBean.getInstallBtn_Angle().split("-")
                    actionContainer.setBackgroundColor(colors, *stringArray.toTypedArray())
                }
                false -> actionContainer.setBackgroundColor(defColor)
            }
            actionContainer.baseViewConfig.normalTextColor = ColorUtils.stringToColorInt(todayDataBean.getInstallTextColor())
        } catch (e: java.lang.Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    override fun onTrackClick() {
        todayAppData?.trackClick()
    }

    override fun onTrackExposure() {
        todayAppData?.trackExposure()
    }
}
