/*
 * A LinearLayout card that shows an app promotion: an optional HTML title, a top banner sized from
 * the enhanced image's dimensions, the app item row, a separate action container, and up to three
 * screenshots. onFinishInflate finds the children, styles them, and posts a read of their measured
 * heights. onBindData fills the content, and setTopBanner records the banner height. adapterHeight
 * combines these cached heights with the parent's height to stretch the card and spread the spare
 * space as equal top margins. While the view is attached, adapterHeight runs again on every global
 * layout, but it does nothing until all the heights it needs are nonzero.
 */
package com.xiaomi.appuniverse.business_ui.search.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.AppVideoInfo
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.item_view.ListAppItemView
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.view.ShadowLayout
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.UriUtils

class OnePageScreenView constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs), IBindable, ISimpleAnalyticInterface,
    ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Assigned in onBindData and read by setAppItem, so binding must happen before setAppItem
     * runs.
     */
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    private lateinit var titleView: TextView
    private lateinit var topBanner: ImageView
    private lateinit var bottomLeftView: ImageView
    private lateinit var bottomMiddleView: ImageView
    private lateinit var bottomRightView: ImageView
    private lateinit var actionContainer: ActionContainer
    private lateinit var cardView:ShadowLayout
    private lateinit var bottomLeftVideoIcon: ImageView
    private lateinit var appItemView: ListAppItemView
    private lateinit var cardContentView: LinearLayout
    private lateinit var bottomContainerView: LinearLayout
    private lateinit var bottomLeftContentView: RelativeLayout
    private var appInfo: AppInfo? = null
    private var appInfoNative: AppInfoNative? = null
    /**
     * Only the setter below assigns it; it shares a backing field with the explicit getter.
     */
    internal var appVideoInfo: AppVideoInfo?=null
    /**
     * Height in pixels chosen by setTopBanner; zero until data is bound.
     */
    private var topBannerHeight:Int=0
    /**
     * The next three heights are cached by the post in onFinishInflate; zero means they are not
     * yet measured, and adapterHeight returns early until all three are set.
     */
    private var appItemViewHeight:Int=0
    private var downloadBtnHeight:Int=0
    private var bottomImgHeight:Int=0
    /**
     * Last height applied to this view's layoutParams; it is compared against new results so an
     * unchanged result does not request layout again.
     */
    private var adapterHeight:Int=0

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration is paired with removal on detach, so a recycled or removed view stops
        // resizing itself.
        viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

    fun getAppVideoInfo(): AppVideoInfo? {
        return appVideoInfo
    }

    /**
     * Supplying video info also shows the play icon over the left screenshot.
     */
    fun setAppVideoInfo(videoInfo:AppVideoInfo){
        appVideoInfo=videoInfo
        bottomLeftVideoIcon.visibility= VISIBLE
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        titleView = findViewById(R.id.onepage_title)
        topBanner = findViewById(R.id.onepage_app_topimg)
        appItemView = findViewById(R.id.native_app_item_view)
        actionContainer = findViewById(R.id.onepage_download_btn)
        bottomLeftView = findViewById(R.id.onepage_app_bottom_leftimg)
        bottomMiddleView = findViewById(R.id.onepage_app_bottom_middleimg)
        bottomRightView = findViewById(R.id.onepage_app_bottom_rightimg)
        cardView=findViewById(R.id.onepage_container)
        cardContentView = findViewById(R.id.onepage_cart_content_view)
        bottomContainerView = findViewById(R.id.onepage_app_bottom_container)
        bottomLeftContentView = findViewById(R.id.onepage_app_bottom_leftimg_container)
        bottomLeftVideoIcon = findViewById(R.id.onepage_app_bottom_left_video_icon)
        initView()

        // Posted so the children have gone through layout and report real heights before they are
        // cached.
        post {
            val parentViewGroup = parent as ViewGroup
            appItemViewHeight = appItemView.height
            downloadBtnHeight = actionContainer.height
            bottomImgHeight = bottomContainerView.height
            adapterHeight(parentViewGroup.height,topBannerHeight)
        }
    }

    private fun initView() {
        // Hides the download_btn found inside this hierarchy, so onepage_download_btn is the
        // action that stays visible.
        val downloadButton = findViewById<ActionContainer>(R.id.download_btn)
        downloadButton.visibility = View.GONE
        val lightBgColor = ColorUtils.stringToColorInt("#ffffff")
        val darkBgColor = ColorUtils.stringToColorInt("#141414")
        // The content area, the action container and the app container all get the same light or
        // dark background.
        cardContentView.setBackgroundColor(
            DarkUtils.adaptDarkRes(
                lightBgColor, darkBgColor
            )
        )
        actionContainer.setBackgroundColor(
            DarkUtils.adaptDarkRes(lightBgColor, darkBgColor)
        )
        // All four button colors are set from one color resource.
        val actionContainerConfig = actionContainer.baseViewConfig
        actionContainerConfig.btnBgFillColor = resources.getColor(R.color.color_0BAE73)
        actionContainerConfig.borderFinishColor = resources.getColor(R.color.color_0BAE73)
        actionContainerConfig.textDownloadColor = resources.getColor(R.color.color_0BAE73)
        actionContainerConfig.installingBgColor = resources.getColor(R.color.color_0BAE73)
        val appContainer = findViewById<View>(R.id.native_app_container)
        val padding = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.dp_10_9)
        appContainer.setPadding(padding, 0, padding, 0)
        appContainer.setBackgroundColor(
            DarkUtils.adaptDarkRes(
                lightBgColor,
                darkBgColor
            )
        )
        appItemView.setCatchTouchEvent(false)
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        this.iNativeContext = iNativeContext
        // When the data is not an AppInfoNative, only the context is updated and the views keep
        // their previous content.
        if (data !is AppInfoNative) return
        appInfoNative = data
        //标题区
        if (appInfoNative!!.percentInfo != null && appInfoNative!!.percentInfo!!.isNotEmpty()) {
            // The title is shown only when percentInfo is non-null and non-empty, and it is
            // rendered through the HTML-styled text helper.
            titleView.visibility = VISIBLE
            titleView.text =
                TextUtils.getHtmlStyleText(appInfoNative!!.percentInfo)
        } else {
            titleView.visibility = GONE
        }
        //卡片区
        setAppItem(data, position)
        setTopBanner(data)
        setBottomBanner(data)
    }

    private fun setAppItem(data: AppInfoNative, position: Int) {
        // The item row is always bound; the action container is rebound only when the bean carries
        // an AppInfo.
        appItemView.onBindItem(iNativeContext, data, position, false)
        appInfo = appInfoNative!!.appInfo
        if (appInfo != null) {
            actionContainer.rebindForNative(data, data.getDownloadRefInfo(iNativeContext))
            actionContainer.isEnabled = true
        }
    }

    private fun setBottomBanner(data: AppInfoNative) {
        val bottomViews = listOf(bottomLeftView, bottomMiddleView, bottomRightView)
        // All three screenshot slots are hidden first, so a bean with fewer screenshots does not
        // leave stale images visible.
        for (bottomView in bottomViews) bottomView.visibility = GONE
        if (!TextUtils.isEmpty(data.screenshot)) {
            // A comma-separated list; entries past the third are ignored.
            val screenshots =data.screenshot?.split(",")
            if (screenshots != null) {
                screenshots.forEachIndexed{index, s ->
                    if (index < bottomViews.size) {
                        bottomViews[index].visibility= VISIBLE
                        // Equal weights are applied only when a third screenshot exists, which
                        // splits the row into three equal parts.
                        if(index==2){
                            (bottomLeftContentView.layoutParams as LayoutParams).weight=1f
                            (bottomViews[1].layoutParams as LayoutParams).weight=1f
                            (bottomViews[2].layoutParams as LayoutParams).weight=1f
                        }
                        // Each screenshot is requested with width and height of -1 and the value
                        // 80, the same argument pattern used for the top banner.
                        GlideUtil.load(
                            context, bottomViews[index], UriUtils.getImageUrl(
                                data.thumbnail, s, -1, -1, 80
                            ), R.drawable.native_banner_placeholder,
                            R.drawable.native_banner_placeholder, false
                        )
                    }
                }
            }
        }
    }

    private fun setTopBanner(data: AppInfoNative) {
        val enhancedImageW = data.enhancedImageW ?: 0
        val enhancedImageH = data.enhancedImageH ?: 0
        // Example: W=400, H=300 gives wh=0.75, so height is capped to 590; realr=960/400=2.4 gives
        // 1416; 1416/2.75 is about 514.9 dp. W=1080, H=400 keeps 400, then scales by about 0.889
        // to 355, which gives about 129 dp.
        if (enhancedImageW != 0 && enhancedImageH != 0) {
            //顶部约束最大高度
            var height = enhancedImageH
            val maxHeight = 590
            val wh = height/enhancedImageW.toFloat()
            // The cap applies whenever height exceeds half the width, even when the raw height is
            // below 590.
            if(wh>0.5||height>maxHeight)height = maxHeight
            //banner约束控制
            val realbannerHeight = 960
            val realr = realbannerHeight / enhancedImageW.toFloat()
            // Only when realr is at most 0.5, that is when the width is 1920 or more, is the
            // height left unscaled.
            height = if (realr > 0.5) (height * realr).toInt() else height
            //缩小后最终显示高度
            val topBannerHeightChange = height/2.75f
            topBannerHeight=dp2Px(topBannerHeightChange)
            val params = topBanner.layoutParams as LayoutParams
            params.height = topBannerHeight
        }else{
            // Without dimensions, a fixed default height is recorded but the banner's layoutParams
            // are not changed.
            topBannerHeight=dp2Px(214.54546f)
        }
        GlideUtil.load(
            context, topBanner,UriUtils.getImageUrl(
                data.thumbnail,
                data.enhancedImageUrl,
                if (enhancedImageW == 0) -1 else enhancedImageW,
                if (topBannerHeight != 0) topBannerHeight else -1,
                80)
            , R.drawable.native_banner_placeholder ,R.drawable.native_banner_placeholder, false)
        // The field itself is passed as the parent height, so the unchanged-input check in
        // adapterHeight matches on this call.
        adapterHeight(adapterHeight,topBannerHeight)
    }

    private fun adapterHeight(parentHeight:Int,topBannerHeightP:Int){
        // Returns until every cached height is known, or when both inputs equal the last values
        // used.
        if(parentHeight==0
            ||topBannerHeightP==0
            ||appItemViewHeight==0
            ||downloadBtnHeight==0
            ||bottomImgHeight==0
            ||(parentHeight==adapterHeight&&topBannerHeightP==topBannerHeight)) {
            return
        }
        //实际高度
        val rawHeight=(appItemViewHeight+
                topBannerHeightP+
                downloadBtnHeight+
                bottomImgHeight+
                dp2Px(62.545456f))
        val defaultHeight=dp2Px(706.9091f)
        //适配高度
        val realHeight=
            if(parentHeight>=rawHeight)parentHeight else{if(adapterHeight>=rawHeight)adapterHeight else defaultHeight}
        // Stopping here keeps the global-layout callback from requesting layout again with an
        // identical height.
        if(realHeight==adapterHeight) return
        adapterHeight=realHeight
        layoutParams.height=adapterHeight
        // dspace is a third of how far the banner falls short of the default height; when the
        // banner equals the default, dspace is 0 and the title and card get 142/1944 and 1776/1944
        // of the total.
        val dspace=(dp2Px(214.54546f)-topBannerHeightP)/3f
        val titleHeight=((142+dspace/2f)/1944f)*adapterHeight
        // This local value shadows the topBannerHeight field and holds the card's height, not the
        // banner's.
        val topBannerHeight=((1776-dspace)/1944f)*adapterHeight
        titleView.layoutParams.height=titleHeight.toInt()
        cardView.layoutParams.height=topBannerHeight.toInt()
        // The card height left after the fixed children is split into four, and each of the three
        // children gets that amount minus a small offset as its top margin.
        val dis=(topBannerHeight- topBannerHeightP-appItemViewHeight-downloadBtnHeight-bottomImgHeight)/4f
        val disP=dp2Px(3.2727273f)
        val appItem=appItemView.layoutParams as LinearLayout.LayoutParams
        appItem.topMargin=dis.toInt()-disP
        val downloadBtn=actionContainer.layoutParams as LinearLayout.LayoutParams
        downloadBtn.topMargin=dis.toInt()-disP
        val bottomImg=bottomContainerView.layoutParams as LinearLayout.LayoutParams
        bottomImg.topMargin=dis.toInt()-disP
        requestLayout()
    }

    override fun onGlobalLayout() {
        // The safe cast skips resizing when there is no ViewGroup parent.
        val parentViewGroup = parent as? ViewGroup
        if(parentViewGroup!=null)adapterHeight(parentViewGroup.height,topBannerHeight)
    }

    /**
     * Returns the bound bean for the analytics interface; it is null before any AppInfoNative is
     * bound.
     */
    override fun getItemRefInfoInterface():  AppInfoNative? {
        return appInfoNative
    }


}
