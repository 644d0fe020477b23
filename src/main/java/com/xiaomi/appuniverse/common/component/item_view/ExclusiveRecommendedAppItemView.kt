/*
 * Shows one app card of the exclusive recommendation block. onFinishInflate looks up the child
 * views and sets up the press effect and download animation, and onBindItem then fills the icon,
 * title, tags, download button and badge from an AppInfoNative. The position passed to onBindItem
 * picks the card's background and button text color. The stored AppInfoNative is what the
 * download-track and shared-element overrides read, so onBindItem must run before any of them.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.AppTagBean
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.itembinders.IDownloadTrackBinder
import com.xiaomi.appuniverse.common.component.itembinders.ISingleSharedElementAnimator
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ThreadUtils
import miuix.animation.ITouchStyle

/**
 * "独家强推应用"一个应用view
 */
class ExclusiveRecommendedAppItemView  constructor(context: Context, attrs: AttributeSet):
    ConstraintLayout(context, attrs), IDownloadTrackBinder, ISingleSharedElementAnimator {
    private lateinit var mAppBgView: View
    private lateinit var mAppIconIv: ImageView
    private lateinit var mAppBadgeIv: ImageView
    private lateinit var mAppTitleTv: TextView
    private lateinit var mAppTagTv: TextView
    private lateinit var mAppDownloadBtn: ActionContainer
    private lateinit var mAppInfoNative: AppInfoNative

    /**
     * The same pixel radius goes to the icon loader and to the download animation, so both draw
     * matching corners.
     */
    private val mAppIconCornerRadius = 17.454546F.dp2Px()
    private val mAppIconSize = resources.getDimensionPixelSize(R.dimen.dp_72_73)

    /**
     * Both this array and mDownloadBtnTextColors are indexed by position, so only positions 0 to 2
     * get a background or color; a later position keeps whatever the view already had.
     */
    private val mAppBgResIds = arrayOf(
            R.drawable.bg_exclusive_recommended_app1,
            R.drawable.bg_exclusive_recommended_app2,
            R.drawable.bg_exclusive_recommended_app3)

    private val mDownloadBtnTextColors = arrayOf(
            Color.parseColor(""),
            Color.parseColor(""),
            Color.parseColor(""))

    /**
     * 生成tag(最多取前两个,中间加空格)：“漫无边际 运筹帷幄”,
     * 两个tag必须有名字，对应的link一般不会为空，加一层判断更安全
     */
    private fun getTag(appInfoNative: AppInfoNative): String {
        val appTags = appInfoNative.appTags ?: return ""
        var tagStr = ""
        // Tags missing a link or a name are dropped before the first two are taken, so tags A (no
        // link), B, C and D give "B C", and a list with no usable tag gives "".
        appTags.filter { !it.link.isNullOrEmpty() && !it.tagName.isNullOrEmpty() }
            .take(2)
            .forEach { appTagBean: AppTagBean? ->
                if (tagStr.isNotEmpty()) {
                    // The space goes only between names, never at the start or end.
                    tagStr += " "
                }
                tagStr += appTagBean?.tagName
            }
        return tagStr
    }

    /**
     * 根据位置，设置下载按钮文字颜色
     */
    private fun setDownloadBtnConfig(downloadBtn: ActionContainer, position: Int){
        // A position past the color table leaves the button's current colors unchanged.
        if (position < mDownloadBtnTextColors.size){
            val config = downloadBtn.baseViewConfig
            config.normalTextColor =mDownloadBtnTextColors[position]
            config.textEndColor = mDownloadBtnTextColors[position]
            downloadBtn.baseViewConfig = config
        }
    }

    /**
     * Must be called after inflation, with position set to the card's slot, because the position
     * chooses the background and button colors.
     */
    fun onBindItem(iNativeContext: INativeFragmentContext<BaseFragment>, appInfoNative: AppInfoNative, position: Int) {
        mAppInfoNative = appInfoNative
        val appInfo = mAppInfoNative.appInfo


        //加载图片
        val placeHolderColor =
            Color.parseColor(if (Client.isEnableDarkMode()) "" else "")
        ImageUtils.loadNativeAppIcon(
                mAppIconIv,
                mAppIconSize,
                mAppIconSize,
                appInfo,
                appInfoNative.thumbnail,
                appInfoNative.host,
                mAppIconCornerRadius,
                placeHolderColor
        )
        //app标题文字
        mAppTitleTv.text = appInfoNative.displayName
        //tag
        mAppTagTv.text = getTag(appInfoNative)

        //下载按钮
        setDownloadBtnConfig(mAppDownloadBtn, position)
        mAppDownloadBtn.rebindForNative(appInfoNative, appInfoNative.getDownloadRefInfo(iNativeContext))

        //背景图
        if (position < mAppBgResIds.size){
            mAppBgView.setBackgroundResource(mAppBgResIds[position])
        }

        //小icon
        if (appInfoNative.showBenefitIcon == true || appInfoNative.showExternalActivityIcon == true){
            mAppBadgeIv.visibility = View.VISIBLE
            mAppBadgeIv.setImageResource(R.drawable.native_rec_apps_item_small_icon)
        }else{
            // The else branch clears a badge left over from an earlier binding of this view.
            mAppBadgeIv.visibility = View.GONE
        }
    }

    override fun getDownloadAppIconCornerRadius(): Float = mAppIconCornerRadius.toFloat()

    override fun getDownloadPackageName(): String? = mAppInfoNative.packageName

    override fun getSharedElementContext(): Activity? = context as? Activity

    /**
     * For example, package "com.example.game" at pos 1 gives "com.example.game_1", so the same app
     * in two slots gets distinct names.
     */
    override fun getSharedElementTransitionName(): String = "${mAppInfoNative.packageName}_${mAppInfoNative.pos}"

    override fun getSharedElementView(): View = mAppIconIv

    /**
     * The shared-element animation is offered only when the app has no custom detail URL.
     */
    override fun isSupportSharedElementAnimator(): Boolean
        = mAppInfoNative.customDetailUrl.isNullOrEmpty()

    override fun onFinishInflate() {
        super.onFinishInflate()
        mAppBgView = findViewById(R.id.app_bg)
        mAppIconIv = findViewById(R.id.iv_app_icon)
        mAppBadgeIv = findViewById(R.id.iv_app_badge)
        mAppTitleTv = findViewById(R.id.tv_app_title)
        mAppTagTv = findViewById(R.id.tv_app_tag)
        mAppDownloadBtn = findViewById(R.id.btn_app_download)

        // 点击按压效果
        ThreadUtils.runOnMainThread {
            // The touch style scales the whole card to 0.95 on press with a transparent tint, and
            // it is set up through ThreadUtils.runOnMainThread.
            val config: ITouchStyle = miuix.animation.Folme.useAt(*arrayOf<View>()).touch()
            config.setTint(Color.TRANSPARENT)
            config.setScale(0.95F)
            config.handleTouchOf(this)
        }

        // This links the icon and the download button for the download track animation, so it has
        // to stay after the findViewById calls that assign them.
        bindDownloadTrackAnimator(mAppIconIv, mAppDownloadBtn)
    }
}
