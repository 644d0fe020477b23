/*
 * Renders a today-list card with a full-width image, one app's info row and a title block, and
 * opens the item's link when the image is tapped. onFinishInflate finds the child views and sizes
 * the image. onBindData then loads the image, derives rId from the item link, styles and binds the
 * app row, and sets either a shared-element touch listener or a simple press effect. While the
 * view is attached, rId matches it to transition events from the event bus, which restore or fade
 * the app row and title around the page transition. A click serializes the item to JSON and passes
 * it to the banner jump helper, with a shared element when one is allowed.
 */
package com.xiaomi.appuniverse.business_ui.today.view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.SingleAppBgTransparentData
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.downloadbutton.ContainerConfigUtils
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.ISingleSharedElementAnimator
import com.xiaomi.appuniverse.common.component.itembinders.SharedElementAnimatorHelper
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SharedElement
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.TodayListTouchListener
import com.xiaomi.appuniverse.common.utils.TransitionAnimModel
import com.xiaomi.appuniverse.common.utils.getImageUrl
import com.xiaomi.appuniverse.common.utils.handleTodayListTitle
import com.xiaomi.appuniverse.common.utils.hasTitleInImage
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import miuix.animation.ITouchStyle
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Open so that subclasses can restyle the app row through handleAppInfoColor, while binding, click
 * and transition handling stay shared.
 */
open class SingleAppBgTransparentView : FrameLayout, IBindable,
    ISingleSharedElementAnimator, ISimpleAnalyticInterface,
    TodayView {
    private lateinit var image: ImageView
    /**
     * Derived from the item link in initRId, compared with incoming transition events and passed
     * to the touch listener. While it is null, every transition event is ignored.
     */
    private var rId: String? = null

    /**
     * First app of the bound item's list. It supplies the download ref on click and is returned by
     * getItemRefInfoInterface.
     */
    private var appInfoNative: AppInfoNative? = null
    private lateinit var imageLayout: ViewGroup
    lateinit var appInfoView: TodayListAppInfoItemView
    private lateinit var llTitle: LinearLayout
    private lateinit var tvTitle: TextView
    private lateinit var tvSubTitle: TextView
    override fun isSupportSharedElementAnimator(): Boolean = true

    override fun generateSharedElement(): SharedElement? {
        return super.generateSharedElement()
    }

    /**
     * Uses the IBindable default explicitly rather than an implementation from the other
     * interfaces.
     */
    override fun adaptDarkMode() = super<IBindable>.adaptDarkMode()

    override fun adaptTheme(activity: INativeFragmentContext<BaseFragment>) =
        super<IBindable>.adaptTheme(activity)

    override fun adaptTheme(theme: ThemeConfig) = super<IBindable>.adaptTheme(theme)
    override fun getExposeEventItems(autoChildrenView: Boolean): List<AnalyticParams>? =
        super<ISimpleAnalyticInterface>.getExposeEventItems(autoChildrenView)

    override fun getSharedElementContext(): Activity? = context as? Activity

    /**
     * The image is the view animated between pages under the transition name below.
     */
    override fun getSharedElementView(): View? = image

    override fun getSharedElementTransitionName(): String {
        return "today_banner"
    }

    override fun getRId(): String? {
        return rId
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Child lookups must run after inflation, because every lateinit view used later is
        // assigned here and accessing one earlier would throw.
        initView()
    }

    private fun initView() {
        image = findViewById(R.id.image)
        imageLayout = findViewById(R.id.image_layout)
        llTitle = findViewById(R.id.ll_title)
        tvTitle = findViewById(R.id.tv_title)
        tvSubTitle = findViewById(R.id.tv_sub_title)
        initAppInfoView()
    }

    /**
     * 当前子类中需要处理appInfo内容颜色
     */
    open fun handleAppInfoColor(item: BaseNativeBean) {
        // Styles the row for display over the image: white name and brief text, a transparent
        // background and a white install button.
        appInfoView.findViewById<TextView>(R.id.display_name)
            .setTextColor(resources.getColor(R.color.white))
        appInfoView.findViewById<TextView>(R.id.brief)
            .setTextColor(resources.getColor(R.color.white))
        appInfoView.setBackgroundColor(Color.TRANSPARENT)
        ContainerConfigUtils.setWhiteInstallButtonUI(appInfoView.findViewById<ActionContainer>(R.id.download_btn).baseViewConfig)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Subscribing only while attached means that only on-screen instances react to transition
        // events.
        EventBusWrapper.register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBusWrapper.unregister(this)
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        item: BaseNativeBean,
        position: Int
    ) {
        // Other bean types are ignored, so the previous binding stays in place.
        if (item is SingleAppBgTransparentData) {
            // Declared outside the let so that the click listener sees the resolved URL. It stays
            // null when headImg is null, and then no image is loaded.
            var imageUrl: String? = null
            item.headImg?.let { list ->
                imageUrl = getImageUrl(item.thumbnail, list)
                GlideUtil.load(
                    context, image, imageUrl,
                    R.drawable.native_banner_placeholder,
                    R.drawable.native_banner_placeholder
                )
            }
            // Must run before initRId, which reads rId from link.
            item.link = item.clickUrl
            initRId(item)
            handleAppInfoColor(item)
            // 处理appInfo数据
            bindAppInfoData(item, position, iNativeContext)
            // 处理标题和子标题
            val textColor = item.titleColor
            handleTodayListTitle(textColor, llTitle, item.title, item.subTitle)
            // Shared-element touch feedback is used only when enableTransition allows it.
            // Otherwise a plain press style scales the image to 98% with no tint.
            if (enableTransition(item, iNativeContext.getUIContext().context())) {
                val touchListener = TodayListTouchListener(imageLayout, rId)
                touchListener.setAppInfoView(appInfoView)
                touchListener.setShadowView(imageLayout)
                image.setOnTouchListener(touchListener)
            } else {
                ThreadUtils.runOnMainThread(object : Runnable {
                    override fun run() {
                        val iTouchStyle: ITouchStyle = miuix.animation.Folme.useAt().touch()
                        iTouchStyle.setScale(0.98f)
                        iTouchStyle.setTint(0)
                        iTouchStyle.handleTouchOf(image)
                    }
                })
            }
            // The listener captures imageUrl, so the shared element carries the same URL that was
            // loaded.
            image.setOnClickListener { performImageClick(iNativeContext, item, imageUrl) }
        }
    }

    private fun performImageClick(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        item: SingleAppBgTransparentData?,
        imageUrl: String?
    ) {
        item?.let {
            val activity = iNativeContext.getUIContext().context()
            var shareElement: SharedElement? = null
            // Rechecked at click time, so a shared element is built only when the transition is
            // allowed for the current window state.
            if (enableTransition(item, activity)) {
                shareElement = SharedElementAnimatorHelper.generateSharedElementIfSupport(this)
            }
            shareElement?.let {
                it.imageUrl = imageUrl
            }
            val clickItem =
                JSONObject(JSONParser.get().objectToJSON(item))
            val refInfo = item.itemRefInfo
            // When no app is bound, the download ref falls back to an empty string.
            val refInfoDownloadInfo =
                appInfoNative?.getDownloadRefInfo(iNativeContext)?.downloadRef ?: ""
            JumpUtils.dealWithBannerJumps(
                iNativeContext, clickItem, refInfo, refInfoDownloadInfo,
                shareElement
            )
        }
    }

    /**
     * True only when hasTitleInImage reports no title drawn in the image and the activity is not
     * in a freeform window.
     */
    private fun enableTransition(
        item: SingleAppBgTransparentData,
        activity: Activity
    ) = !hasTitleInImage(item.titleColor) && !DeviceUtils.isMiuiFreeformWindow(activity)

    private fun bindAppInfoData(
        item: SingleAppBgTransparentData,
        position: Int,
        iNativeContext: INativeFragmentContext<BaseFragment>
    ) {
        // Only the first app is shown, and a null or empty list skips binding.
        val listApp = item.listApp
        if (listApp != null && listApp.isNotEmpty()) {
            appInfoNative = listApp[0]
            appInfoNative?.let {
                it.initPos(0)
                appInfoView.onBindItem(iNativeContext, it, position)
            }
        }
    }

    private fun initAppInfoView() {
        appInfoView = findViewById(R.id.app_info)
        handleImageSize()
    }

    private fun handleImageSize() {
        val imageLayoutParams = image.layoutParams
        // Width is the screen width minus a 21.82 dp margin on each side, and height keeps a
        // 960:1080 ratio using integer division. For example, a 1080 px screen with a 60 px margin
        // gives 960 x 1080.
        val imageWidth = UIUtils.getScreenWidth(context) - ResourceUtils.dp2px(21.82f) * 2
        val imageHeight = imageWidth * 1080 / 960
        imageLayoutParams.width = imageWidth
        imageLayoutParams.height = imageHeight
        image.layoutParams = imageLayoutParams
    }

    private fun initRId(item: SingleAppBgTransparentData) {
        try {
            // Exceptions are only printed, so rId keeps its previous value.
            rId = Uri.parse(item.link).getQueryParameter("")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on the main thread because it changes view properties. Events carrying another rId are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTransitionAnimComplete(transEvent: TransitionAnimModel) {
        val rid = transEvent.rId
        if (rid != null && rid == this.rId) {
            // When the enter transition finishes, this resets the image area's scale and makes it
            // and the app row visible.
            if (transEvent.isEnterFinish()) {
                imageLayout.scaleX = 1f
                imageLayout.scaleY = 1f
                appInfoView.visibility = VISIBLE
                imageLayout.visibility = VISIBLE
            } else if (transEvent.isExitStart()) {
                // At exit start the app row is hidden so that it can fade back in when the exit
                // finishes.
                appInfoView.alpha = 0f
            } else if (transEvent.isExitFinish()) {
                // Fades the row in over 500 ms after a 300 ms delay. The title is faded the same
                // way only when it is shown.
                appInfoView.animate()
                    .alpha(1.0f).setDuration(500)
                    .setStartDelay(300).start()
                if (llTitle.visibility == VISIBLE) {
                    llTitle.alpha = 0.0f
                    llTitle.animate()
                        .alpha(1.0f).setDuration(500)
                        .setStartDelay(300).start()
                }
            }
        }
    }

    /**
     * Returns the first bound app, or null before any app list has been bound.
     */
    override fun getItemRefInfoInterface(): AppInfoNative? {
        return appInfoNative
    }
}
