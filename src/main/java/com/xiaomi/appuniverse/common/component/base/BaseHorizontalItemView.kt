/*
 * Shows one app entry in a horizontally scrolling list: an icon, a name, an optional small badge
 * and a download action button. Subclasses supply the icon size and corner radius, which are used
 * both when loading the icon and for the download-track animation. onFinishInflate must run before
 * onBindData, because it looks up the child views and captures the background drawable that the
 * touch handler recolours. The download-track and shared-element methods read the AppInfoNative
 * stored by onBindData, so they must not be called before a bind.
 */
package com.xiaomi.appuniverse.common.component.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.debug.handleDebugInfo
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.IDownloadTrackBinder
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.ISingleSharedElementAnimator
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SharedElement
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.getTouchColorIgnoreForceDark
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.TextUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class BaseHorizontalItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),
    IBindable, ISimpleAnalyticInterface, IDownloadTrackBinder, ISingleSharedElementAnimator {
    /**
     * Only assigned when the view has a background at inflate time. onTouchEvent checks for a
     * background before using it.
     */
    protected lateinit var backgroundDrawable: GradientDrawable
    protected lateinit var appInfoNative: AppInfoNative
    private lateinit var smallIcon: ImageView
    private lateinit var appIcon: ImageView
    private lateinit var displayName: TextView
    private lateinit var actionContainer: ActionContainer

    /**
     * Null when the bound bean carries no app. In that case onBindData leaves every child view
     * unchanged.
     */
    private var appInfo: AppInfo? = null

    /**
     * Used as both the width and the height of the icon request, so the icon is loaded as a
     * square.
     */
    abstract fun getAppIconSize(): Int
    abstract fun getAppIconRadius(): Int

    override fun adaptDarkMode() {
        if (AppDetailUtils.isDirectMailStyle(this)) {
            setBackgroundResource(R.color.direct_mail_view_bg_color)
        }
    }

    /**
     * The cast throws if data is not an AppInfoNative. appInfoNative is stored before the null
     * check on appInfo, so the interface getters still work for a bean without an app.
     */
    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        val baseNativeBean = data as AppInfoNative
        appInfoNative = baseNativeBean
        handleDebugInfo(appInfoNative)
        appInfo = baseNativeBean.appInfo
        appInfo?.let { appInfo ->
            val colorFilter =
                Color.parseColor(if (Client.isEnableDarkMode()) "#33FFFFFF" else "#1A000000")
            // The overlay colour passed to the icon loader is light in dark mode and dark
            // otherwise.
            val iconSize: Int = getAppIconSize()
            ImageUtils.loadNativeAppIcon(
                appIcon,
                iconSize,
                iconSize,
                appInfo,
                appInfoNative.thumbnail,
                appInfoNative.host,
                getAppIconRadius(),
                colorFilter
            )
            // A name prepared by the bean takes priority; otherwise the app's display name is
            // rendered as HTML-styled text.
            val renderName = baseNativeBean.adaptDisplayName ?: TextUtils.getHtmlStyleText(appInfo.displayName)
            displayName.text = renderName
            // Elder mode forces 24sp. Normal mode keeps the size from the layout.
            if (ElderChecker.isElderMode()) {
                displayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            }
            appIcon.contentDescription = resources.getString(R.string.native_app_icon_content_description, renderName)
            // The download reference info is fetched on the IO dispatcher, and the button is
            // rebound when the fetch returns. If uiContext is null, the button is never rebound
            // for this item.
            iNativeContext.uiContext?.launch {
                val downLoadRefInfo =
                    withContext(Dispatchers.IO) { appInfoNative.getDownloadRefInfo(iNativeContext) }
                actionContainer.rebindForNative(appInfoNative, downLoadRefInfo)
            }
            // A null flag counts as false. If either flag is true, the same badge drawable is
            // shown.
            if (baseNativeBean.showBenefitIcon == true || baseNativeBean.showExternalActivityIcon == true) {
                smallIcon.visibility = View.VISIBLE
                smallIcon.setImageResource(R.drawable.native_rec_apps_item_small_icon)
            } else {
                smallIcon.visibility = View.GONE
            }
        }
    }

    /**
     * Finds the child views and configures the action button once per inflation. All later binding
     * depends on these lateinit fields.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        appIcon = findViewById(R.id.app_icon)
        displayName = findViewById(R.id.display_name)
        smallIcon = findViewById(R.id.small_icon)
        DarkUtils.adaptDarkTextColorValue(displayName, resources.getColor(R.color.color_CCCCCC))
        actionContainer = findViewById(R.id.download_btn)
        if (Client.isEnableDarkMode()) {
            actionContainer.baseViewConfig.disableTextColor = resources.getColor(R.color.color_4D_FFFFFF)
        }
        // The button draws no background of its own, so the item background shows through.
        actionContainer.baseViewConfig.transparentBg = true
        // The cast requires the background to be a GradientDrawable; any other drawable type
        // throws here.
        background?.let {
            backgroundDrawable = background as GradientDrawable
        }
        // Links the icon and the button for the download-track animation; the corner radius it
        // uses comes from getDownloadAppIconCornerRadius.
        bindDownloadTrackAnimator(appIcon, actionContainer)
        if (ElderChecker.isElderMode()) {
            actionContainer.baseViewConfig.normalTextSize = resources.getDimension(R.dimen.old_mode_download_button_text_sise)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Down sets the touch colour. Up or cancel restores getBackgroundColor(). A move leaves
        // the colour as it is. The event is still passed to super, so clicks work as usual.
        background?.let {
            if (event != null) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        backgroundDrawable.setColor(getTouchColorIgnoreForceDark())
                    }
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        backgroundDrawable.setColor(getBackgroundColor())
                    }
                }
            }
        }
        return super.onTouchEvent(event)
    }

    override fun getItemRefInfoInterface(): ItemRefInfoInterface {
        return appInfoNative
    }

    /**
     * Subclasses can override this to change the colour restored after a touch ends.
     */
    open fun getBackgroundColor():Int{
        return DarkUtils.getBackgroundColorAdaptDark()
    }

    /**for [IDownloadTrackBinder]*/
    override fun getDownloadPackageName() : String? {
        return appInfoNative.packageName
    }

    /**for [IDownloadTrackBinder]*/
    override fun getDownloadAppIconCornerRadius(): Float {
        return getAppIconRadius().toFloat()
    }

    /**for [ISingleSharedElementAnimator]*/
    override fun getSharedElementTransitionName(): String =
        (appInfoNative.packageName + '_').toString() + appInfoNative.pos

    /**for [ISingleSharedElementAnimator]*/
    override fun getSharedElementView(): View =
        appIcon

    /**for [ISingleSharedElementAnimator]*/
    override fun generateSharedElement(): SharedElement? {
        return super.generateSharedElement()
    }

    /**for [ISingleSharedElementAnimator]*/
    override fun getSharedElementContext(): Activity? {
            // Returns null when the view is not hosted directly by an Activity context, for
            // example under a wrapped context.
            if (context is Activity) {
                return context as Activity
            } else {
                return null
            }
        }

    /**for [ISingleSharedElementAnimator]*/
    override fun isSupportSharedElementAnimator(): Boolean {
        // only apps without a custom detail page use the shared element transition
        return appInfoNative.customDetailUrl.isNullOrEmpty()
    }

    /**
     * Sizes one item so that showCountInOneScreen items fill the usable width. Example: usable
     * width 1080, marginStart 40, show 4.5, count 10 gives 1040/4.5 = 231 px per item. The first
     * item gets a left margin of 40, the last a right margin of 40, and all others 0.
     */
    fun adjustItemViewSize(
        count: Int,
        showCountInOneScreen: Float,
        marginStart: Int,
        iconMargin: Int,
        position: Int
    ) {
        // 屏幕宽
        val extraAppCount = showCountInOneScreen % 1
        // extraAppCount is the fractional part of the visible count and fullAppCount is the whole
        // part; for 4.5 they are 0.5 and 4.
        val fullAppCount = (showCountInOneScreen / 1).toInt()
        var screenWidth: Int = DeviceUtils.getUsableScreenWidth(context) - marginStart
        var itemViewWidth: Int
        // When fewer items exist than fit on screen, both side margins are removed from the width.
        // Example: count 3, show 4.5 gives (1080-40-40)/4.5 = 222.
        if ((count.toFloat()) < showCountInOneScreen) {
            screenWidth -= marginStart
            itemViewWidth = (screenWidth / showCountInOneScreen).toInt()
        } else {
            itemViewWidth = (screenWidth / showCountInOneScreen).toInt()
        }
        val itemViewLp: RecyclerView.LayoutParams =
            layoutParams as RecyclerView.LayoutParams
        itemViewLp.width = itemViewWidth
        //如果是第一个，左边需要左边距
        itemViewLp.leftMargin = if (position == 0) {
            // In the short-list case, each non-first item gets part of the fractional slot as
            // spacing: 222*0.5/(4-1) = 37.
            marginStart
        } else if ((count.toFloat()) < showCountInOneScreen) {
            ((itemViewWidth * extraAppCount) / (fullAppCount - 1)).toInt()
        } else {
            0
        }
        //如果是最后一个，右边需要右边距
        itemViewLp.rightMargin = if ((position + 1) != count) {
            // Only the last item gets an end margin, and it matches the start margin.
            0
        } else {
            marginStart
        }
        layoutParams = itemViewLp
        val appIconLp: ViewGroup.LayoutParams = appIcon.layoutParams
        // The icon is square and spans the item width minus iconMargin on both sides. For example,
        // 231 - 2*20 = 191, which is then capped at 170.
        val appIconWidth: Int = itemViewWidth - iconMargin * 2
        var realIconWidth = appIconWidth
        if (realIconWidth > 170) {
            realIconWidth = 170
        }
        appIconLp.width = realIconWidth
        appIconLp.height = realIconWidth
        appIcon.layoutParams = appIconLp
    }
}
