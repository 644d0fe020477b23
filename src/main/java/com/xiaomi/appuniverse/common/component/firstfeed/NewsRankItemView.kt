/*
 * A ranking entry that shows a 1-based rank, the bound video's title and an app icon, and reports
 * a news exposure event. The init block builds a background color animator and a touch listener.
 * onFinishInflate looks up the views, attaches that listener to the content view and adds a
 * press-scale effect to the icon. Pressing starts the background fade, and releasing or cancelling
 * stops it and clears the background. onBindData must run before getExposeEventItems, because that
 * method reads the lateinit bean.
 */
package com.xiaomi.appuniverse.common.component.firstfeed

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.getTouchColorIgnoreForceDark
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ThreadUtils
import miuix.animation.ITouchStyle
import miuix.animation.Folme

/**
 * 资讯排行榜中的单个条目，显示排名、标题和应用图标
 */
class NewsRankItemView(
        context: Context,
        attributeSet: AttributeSet? = null
) : RelativeLayout(context, attributeSet), IBindable, INestedAnalyticInterface {

    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams> {
        val list: MutableList<AnalyticParams> = ArrayList()

        // Returns an empty list only when the caller reports the view as not completely visible
        // and the content view itself is not completely visible either. Otherwise it adds at most
        // one item, and only when createItemParams returns non-null.
        if (!isCompleteVisible && !UIUtils.isViewCompleteVisible(contentView)) return list

        val itemRefInfo = appInfoNative.itemRefInfo
        // The ref info is tagged on every call with the item type and a name built from the
        // position. For example, position 2 gives news_rank_item_2.
        itemRefInfo.addLocalOneTrackParams("item_type", "news")
        itemRefInfo.addLocalOneTrackParams("item_name", "news_rank_item_$mPosition")
        NativeAnalyticUtils.createItemParams(itemRefInfo, false, true)?.let {
            list.add(it)
        }
        return list
    }

    /**
     * Holds the url of the last icon load, so rebinding with the same url skips the reload.
     */
    private var appIconUrl: String = ""
    private lateinit var appIconIv: ImageView
    private lateinit var mTvRanking: TextView
    private lateinit var mTvTitle: TextView
    private var mTvNewsInfo: TextView? = null
    private lateinit var contentView: ConstraintLayout

    lateinit var appInfoNative: AppInfoNative
    lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    /**
     * The zero-based bind position, used for the rank text and the exposure item name.
     */
    private var mPosition = 0
    /**
     * Assigned in init; animates between the ARGB values returned by getTouchColorIgnoreForceDark.
     */
    private val animator: ValueAnimator

    @SuppressLint("ClickableViewAccessibility")
    private val onTouchListener: OnTouchListener

    /**
     * Read from resources on each access, like the icon radius below.
     */
    private val appSize: Int
        get() = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_90)

    private val appIconRadius: Int
        get() = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.px_20)

    private val borderColor: Int
        get() = Color.parseColor(if (Client.isEnableDarkMode()) "" else "");

    override fun onBindData(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            data: BaseNativeBean,
            position: Int
    ) {
        // The cast throws ClassCastException for any other bean type. The icon loads only when
        // appInfo is non-null, and the title is set only when videoInfo is non-null, so a reused
        // view can keep an earlier title.
        appInfoNative = data as AppInfoNative
        this.iNativeContext = iNativeContext
        mPosition = position
        val appInfo = appInfoNative.appInfo
        appInfo?.let {
            loadIcon(it)
        }
        val videoInfo = appInfoNative.videoInfo
        if (videoInfo != null) {
            mTvTitle.setText(videoInfo.title)
        }
        setTvRankingText(position)
    }

    private fun loadIcon(appInfo: AppInfo) {
        val thumbnail = appInfoNative.thumbnail
        // The url is built from the app info, the bean's thumbnail and its host; a load is issued
        // only when the url changed.
        val iconUrl = ImageUtils.getIconUrl(appInfo, thumbnail, appInfoNative.host)
        if (appIconUrl != iconUrl) {
            appIconUrl = iconUrl
            ImageUtils.loadNativeAppIcon(
                    appIconIv, appSize, appSize, appIconUrl,
                    appIconRadius, borderColor, appInfo.isNeedShowDynamicIcon
            )
        }
    }

    private fun setTvRankingText(position: Int) {
        // Position 0 displays 1. Positions 0 to 2 get the ranking color, and every later position
        // is white.
        mTvRanking.setText("${position + 1}")
        if (position < 3) {
            mTvRanking.setTextColor(AppGlobals.getResources()
                    .getColor(R.color.news_ranking_text_color))
        } else {
            mTvRanking.setTextColor(AppGlobals.getResources().getColor(R.color.white))
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        mTvRanking = findViewById(R.id.tv_news_ranking)
        mTvTitle = findViewById(R.id.news_title)
        appIconIv = findViewById(R.id.app_icon)
        contentView = findViewById(R.id.content_view)
        // The listener returns false, so touches on the content view are not consumed by it.
        contentView.setOnTouchListener(onTouchListener)
        // 图标的按压缩放效果
        ThreadUtils.runOnMainThread {
            val style: ITouchStyle = Folme.useAt().touch()
            style.setScale(0.97f)
            style.setTint(Color.TRANSPARENT)
            style.handleTouchOf(appIconIv)
        }
    }

    private fun handlePressEnd() {
        contentView.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * init runs before onFinishInflate, so the listener exists when it is attached. The update
     * listener reads the lateinit contentView, and it only runs after a touch on that view has
     * started the animator.
     */
    init {
        animator = ValueAnimator.ofArgb(getTouchColorIgnoreForceDark())
        // The press fade takes 150 ms.
        animator.setDuration(150L);
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                contentView.setBackgroundColor(animation.getAnimatedValue() as Int)
            }
        })
        // 按下时渐变背景色，抬起或取消时恢复透明
        onTouchListener = object : OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        animator.start()
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // cancel leaves the background at its current animated value, so
                        // handlePressEnd then forces it to transparent.
                        animator.cancel()
                        handlePressEnd()
                    }

                    else -> {}
                }
                return false
            }
        }
    }
}
