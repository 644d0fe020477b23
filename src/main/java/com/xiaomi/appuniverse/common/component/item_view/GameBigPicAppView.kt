/*
 * Renders a game card made of a banner image, a title, a category line and, when the list has
 * apps, one app row that is inflated from a stub only when needed. onFinishInflate looks up the
 * fixed child views and attaches a scale-down touch effect. onBindData must run before anything
 * that reads listAppsData: it stores the bean, sizes the banner, binds or hides the app row,
 * adjusts the title margin and then starts the banner load.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.load.DecodeFormat
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.setTextOrGone
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UriUtils

import miuix.animation.Folme
import miuix.animation.ITouchStyle

class GameBigPicAppView(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs),
    IBindable, ISimpleAnalyticInterface {
    private lateinit var titleTv: TextView
    private lateinit var categoryTv: TextView
    private lateinit var bannerIv: ImageView
    /**
     * Stays null until the first bind that has an app. A ViewStub can be inflated only once, so
     * the inflated row is kept and reused from then on.
     */
    private var appItemView: GameBigPicAppItemView? = null

    /**
     * Set by onBindData. loadBannerPic and getItemRefInfoInterface throw if they run before the
     * first bind.
     */
    private lateinit var listAppsData: ListAppsData
    private var iNativeContext: INativeFragmentContext<BaseFragment>? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        titleTv = findViewById(R.id.title)
        categoryTv = findViewById(R.id.category)
        bannerIv = findViewById(R.id.banner)

        // touch feedback style for this card
        ThreadUtils.runOnMainThread {
            val touchStyle: ITouchStyle = Folme.useAt().touch()
            touchStyle.setTint(Color.TRANSPARENT)
            touchStyle.setScale(0.95f)
            touchStyle.handleTouchOf(this@GameBigPicAppView)
        }
    }

    private fun loadBannerPic() {
        val bannerPicUrl = UriUtils.getImageUrl(
            listAppsData.host,
            listAppsData.bannerPic,
            -1, -1, 80
        )

        // High-end devices decode the banner as ARGB_8888 for full colour. Other devices use
        // RGB_565, which takes half the memory per pixel.
        GlideUtil.load(
            context, bannerIv, bannerPicUrl,
            R.drawable.native_banner_placeholder,
            R.drawable.native_banner_placeholder,
            false,
            if (DeviceUtils.isHighendDeviceLevel())
                DecodeFormat.PREFER_ARGB_8888
            else
                DecodeFormat.PREFER_RGB_565
        )
    }

    override fun getItemRefInfoInterface(): ItemRefInfoInterface {
        // The first filtered app supplies the reference info when there is one. With no apps, or a
        // null app list, the list bean itself is returned.
        return listAppsData.getFilteredApps()?.firstOrNull() ?: listAppsData
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // The bean must be a ListAppsData; any other type throws ClassCastException.
        val listAppData = data as ListAppsData
        this.listAppsData = listAppData
        this.iNativeContext = iNativeContext

        val bannerPicHeight = listAppData.bannerPicHeight
        // An explicit height is divided by 2.75 before dp2Px, so 550 gives 200dp. Without one, the
        // banner is 269.09dp when apps exist and 349.09dp when the list is empty or null.
        val bannerPicHeightStyle = if (bannerPicHeight != null) {
            dp2Px(bannerPicHeight / 2.75f)
        } else {
            val size = listAppData.getFilteredApps()?.size
            if (size != null && size > 0) {
                dp2Px(269.09f)
            } else {
                dp2Px(349.09f)
            }
        }

        var layoutParams = bannerIv.layoutParams
        layoutParams.height = bannerPicHeightStyle
        bannerIv.layoutParams = layoutParams

        val app = listAppData.getFilteredApps()?.firstOrNull()

        //判断游戏名称与简介间距
        layoutParams = titleTv.layoutParams as MarginLayoutParams
        // With no app, the row is hidden if it was inflated earlier and the title sits 20.36dp
        // down. With an app, the title sits 41.46dp down only when the app has a non-blank
        // categoryTop, and 20.36dp otherwise.
        if (app == null) {
            appItemView?.visibility = View.GONE
            layoutParams.topMargin = dp2Px(20.36f)
        } else {
            if (appItemView == null) {
                val itemView = findViewById<ViewStub>(R.id.app_stub).inflate()
                appItemView = itemView as GameBigPicAppItemView
            }
            appItemView?.visibility = View.VISIBLE
            // The single shown app gets position 0 and its ref info before the row binds it.
            app.initPos(0)
            app.initRefInfo(iNativeContext, 0)
            appItemView?.onBindData(iNativeContext, app)
            layoutParams.topMargin =
                if (app.categoryTop.isNullOrBlank()) dp2Px(20.36f) else dp2Px(41.46f)
        }
        categoryTv.setTextOrGone(app?.categoryTop)
        titleTv.layoutParams = layoutParams
        titleTv.setTextOrGone(listAppData.title)

        loadBannerPic()

    }
}
