/*
 * Renders one featured banner card in a today list and sends taps on it to the banner's jump
 * target, with a shared-element transition when one is allowed. onFinishInflate looks up the child
 * views. onBindData then stores the bean, and initView sizes the banner, loads its image, shows
 * the label and ad tag, derives rId from the link, and installs the touch and click handlers.
 * Binding code and click code both read and rewrite the same TodayTopFeatured instance. While
 * attached, the view listens on the event bus for transition events that carry its rId, and
 * restores or fades the title and image layout in response.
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
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.CommonLabelData
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.componentbeans.TodayTopFeatured
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.ISingleSharedElementAnimator
import com.xiaomi.appuniverse.common.component.itembinders.SharedElementAnimatorHelper
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.TodayListTouchListener
import com.xiaomi.appuniverse.common.utils.handleTodayListTitle
import com.xiaomi.appuniverse.common.utils.hasTitleInImage
import com.xiaomi.appuniverse.common.utils.TransitionAnimModel
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

import miuix.animation.Folme

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Child views are resolved in onFinishInflate, so binding must come after inflation. onBindData
 * must run before clicks or getItemRefInfoInterface, because topFeatured is lateinit.
 */
class TodayRecommendView(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs),
    IBindable, ISimpleAnalyticInterface, ISingleSharedElementAnimator, TodayView {

    private lateinit var bannerIv: ImageView
    private lateinit var bannerLayout: FrameLayout
    private lateinit var labelView: CommonLabelView
    private lateinit var adLogoView: FrameLayout
    private lateinit var adLogoTv: TextView
    private lateinit var topFeatured: TodayTopFeatured
    private lateinit var llTitle: LinearLayout
    private lateinit var tvTitle: TextView
    private lateinit var tvSubTitle: TextView
    private lateinit var imageLayout: ViewGroup
    /**
     * Matches transition events to this card. initRId sets it from a query parameter of
     * topFeatured.link, and it stays null when that parameter is absent.
     */
    private var rId: String? = null
    override fun getRId(): String? = rId

    /**
     * imageUrl is the URL that initView loaded. It is attached to the shared element so the jump
     * target gets the same picture.
     */
    private fun handleClick(fragmentContext: INativeFragmentContext<BaseFragment>, imageUrl: String) {
        val bannerData = topFeatured
        if (enableTransition(bannerData, fragmentContext.uiContext.context())) {
            // TodayListTouchListener receives the current rId, which is why initView calls initRId
            // before this method.
            bannerIv.setOnTouchListener(TodayListTouchListener(imageLayout, rId))
        } else {
            // 不做转场动画时，只保留缩放触摸效果
            ThreadUtils.runOnMainThread {
                // Pressing scales the image to 98% with a transparent tint, so no colour overlay
                // appears.
                val scaleTouchStyle = Folme.useAt(*arrayOf<View>()).touch()
                scaleTouchStyle.setScale(0.98f)
                scaleTouchStyle.setTint(Color.TRANSPARENT)
                scaleTouchStyle.handleTouchOf(bannerIv)
            }
        }
        bannerIv.setOnClickListener {
            // When both webView fields are non-empty, the bean serialized below carries webViewUrl
            // as its link and webViewTitle as its title.
            if (!TextUtils.isEmpty(topFeatured.webViewPic) && !TextUtils.isEmpty(topFeatured.webViewUrl)) {
                topFeatured.title = topFeatured.webViewTitle
                topFeatured.featuredType = 3
                topFeatured.link = topFeatured.webViewUrl
            }
            val banner = topFeatured
            // A shared element is requested only when enableTransition holds. Otherwise, or if the
            // helper returns null, the jump runs without one, and the safe call skips setting
            // imageUrl.
            val sharedElement = if (enableTransition(
                    banner,
                    fragmentContext.uiContext.context()
                )
            ) {
                SharedElementAnimatorHelper.generateSharedElementIfSupport(this@TodayRecommendView)
            } else {
                null
            }
            sharedElement?.imageUrl = imageUrl
            // The whole bean is converted to JSON through JSONParser and passed on together with
            // its item ref info and download ref.
            JumpUtils.dealWithBannerJumps(
                fragmentContext,
                JSONObject(JSONParser.get().objectToJSON(topFeatured)),
                topFeatured.itemRefInfo,
                topFeatured.getDownloadRefInfo(fragmentContext).ref,
                sharedElement
            )

        }
    }

    /**
     * True only when hasTitleInImage is false for iconType and the activity is not in a MIUI
     * freeform window. handleClick checks it both when it installs the touch handling and again on
     * each click.
     */
    private fun enableTransition(data: TodayTopFeatured, activity: Activity): Boolean {
        return !hasTitleInImage(data.iconType) && !DeviceUtils.isMiuiFreeformWindow(activity)
    }

    /**
     * Any exception from parsing or reading is printed and swallowed, so a bad link does not break
     * binding and leaves rId unchanged.
     */
    private fun initRId() {
        try {
            val uri: Uri = Uri.parse(topFeatured.link)
            rId = uri.getQueryParameter("")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initView(fragmentContext: INativeFragmentContext<BaseFragment>) {
        // The banner width is the screen width minus 21.82dp on each side.
        val screenWidth: Int = UIUtils.getScreenWidth(context) - ResourceUtils.dp2px(21.82f) * 2
        // This default height keeps a 97.45:349.1 ratio to the width. For example, a width of
        // 1000px gives (97.45*1000/349.1).toInt() = 279px. It is replaced below when the picture
        // size is known.
        var viewHeight = (97.45 * screenWidth / 349.1).toInt()
        var picWidth = 0
        var picHeight = 0
        val picUrl: String
        val bannerShowLabelText = topFeatured.summary
        // The label shows when summary is non-empty or showTitle is true, and a null showTitle
        // counts as false. Its text is summary when that is non-null, otherwise title.
        val isShowLabel = !TextUtils.isEmpty(bannerShowLabelText) || (topFeatured.showTitle
            ?: false)
        if (isShowLabel) {
            labelView.onBindItem(
                fragmentContext,
                CommonLabelData(if (bannerShowLabelText != null) bannerShowLabelText else topFeatured.title)
            )
            labelView.visibility = View.VISIBLE
        } else {
            labelView.visibility = View.GONE
        }
        // The ad tag shows only when ads == 1 and adType is not 2. Its text is replaced only by a
        // non-empty "text" entry of tagStyle; otherwise the earlier text stays.
        if (topFeatured.ads == 1 && topFeatured.adType != 2) {
            adLogoView.visibility = View.VISIBLE
            val adTagText = topFeatured.tagStyle?.get("text")
            if (!TextUtils.isEmpty(adTagText)) {
                adLogoTv.text = adTagText
            }
        } else {
            adLogoView.visibility = View.GONE
        }
        // Without both webView fields, the size comes from the mticon dimensions. A non-null
        // bannerUrl always wins over the URL built by UriUtils.getImageUrl.
        if (TextUtils.isEmpty(topFeatured.webViewPic) || TextUtils.isEmpty(topFeatured.webViewUrl)) {
            picWidth = topFeatured.mticonWidth ?: 0
            picHeight = topFeatured.mticonHigh ?: 0
            picUrl = topFeatured.bannerUrl ?: UriUtils.getImageUrl(
                topFeatured.thumbnail,
                topFeatured.mticon,
                picWidth,
                picHeight,
                100,
            )
        } else {
            // With both webView fields set, the bean is rewritten so its title, featuredType and
            // link describe the webView page. As a result, initRId below reads rId from
            // webViewUrl, and the image falls back to webViewPic when mticon is null.
            val title = topFeatured.webViewTitle
            val link: String? = topFeatured.webViewUrl
            topFeatured.title = title
            topFeatured.featuredType = 3
            topFeatured.link = link
            picWidth = topFeatured.webViewPicWidth ?: 0
            picHeight = topFeatured.webViewPicHeight ?: 0
            picUrl = topFeatured.bannerUrl ?: UriUtils.getImageUrl(
                topFeatured.thumbnail,
                topFeatured.mticon ?: topFeatured.webViewPic,
                picWidth,
                picHeight,
                100,
            )
        }
        // The height follows the picture's aspect ratio only when both sizes are non-zero. For
        // example, a screenWidth of 1000 and a 750x375 picture give 1000*375/750 = 500, and
        // integer division truncates.
        if (picWidth != 0 && picHeight != 0) {
            viewHeight = screenWidth * picHeight / picWidth
        }
        UIUtils.LoadImageBuilder(bannerIv).setIconFullUrl(picUrl)
            .setDefaultImage(R.drawable.native_banner_placeholder)
            .setErrorImage(R.drawable.native_banner_placeholder).setWidth(picWidth)
            .setHeight(picHeight).load(context)
        // The frame and the image get the same size. If a view has no layout params, the size
        // writes are skipped.
        var layoutParams = bannerLayout.layoutParams
        layoutParams?.width = screenWidth
        layoutParams?.height = viewHeight
        bannerLayout.layoutParams = layoutParams
        layoutParams = bannerIv.layoutParams
        layoutParams?.width = screenWidth
        layoutParams?.height = viewHeight
        bannerIv.layoutParams = layoutParams
        // This order matters: initRId runs after the webView rewrite so it sees the final link,
        // and before handleClick so the touch listener gets the new rId.
        initRId()
        handleClick(fragmentContext, picUrl)
        val iconType = topFeatured.iconType
        handleTodayListTitle(iconType, llTitle, topFeatured.webViewTitle, topFeatured.title)
    }

    // 点击动画的共享元素View
    override fun getSharedElementView(): View? {
        return bannerIv
    }

    // 共享元素名
    override fun getSharedElementTransitionName(): String {
        return "today_banner"
    }

    // 共享元素所属Activity，context不是Activity时返回null
    override fun getSharedElementContext(): Activity? {
        if (context is Activity) {
            return context as Activity?
        }
        return null
    }

    // 是否支持共享元素动画，不支持则返回false
    override fun isSupportSharedElementAnimator(): Boolean {
        // Always true here; whether a shared element is actually built is decided by
        // enableTransition in the click handler.
        return true
    }

    override fun getItemRefInfoInterface(): ItemRefInfoInterface {
        return topFeatured
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration is tied to attachment, so only attached cards receive transition events;
        // onDetachedFromWindow undoes it.
        EventBusWrapper.register(this)
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // data must be a TodayTopFeatured, because any other bean type makes the cast throw.
        topFeatured = data as TodayTopFeatured
        initView(iNativeContext)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBusWrapper.unregister(this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Each child view is resolved once here, and all these ids must exist in the inflated
        // layout because the fields are non-null lateinit.
        bannerIv = findViewById(R.id.component_recommend_banner_iv)
        bannerLayout = findViewById(R.id.component_recommend_banner)
        labelView = findViewById(R.id.label)
        adLogoView = findViewById(R.id.ad_logo_label)
        adLogoTv = findViewById(R.id.ad_logo_tv)
        llTitle = findViewById(R.id.ll_title)
        tvTitle = findViewById(R.id.tv_title)
        tvSubTitle = findViewById(R.id.tv_sub_title)
        imageLayout = findViewById(R.id.image_layout)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTransitionAnimComplete(event: TransitionAnimModel) {
        // The handler acts only when the event's rId is non-null and equals this card's rId, so
        // other cards ignore the event.
        if (event.rId != null && event.rId == rId) {
            if (event.isEnterFinish()) {
                // 进入动画结束后恢复缩放
                imageLayout.scaleX = 1.0f
                imageLayout.scaleY = 1.0f
                llTitle.visibility = View.VISIBLE
                imageLayout.visibility = View.VISIBLE
            } else if (event.isExitStart()) {
                // At exit start, the title is hidden instantly so it does not show during the
                // transition.
                llTitle.alpha = 0f
            } else if (event.isExitFinish()) {
                // At exit finish, the title fades back in over 800ms, starting after a 300ms
                // delay.
                llTitle.animate().alpha(1f).setDuration(800).setStartDelay(300).start()
            }
        }
    }

}
