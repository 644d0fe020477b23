/*
 * Shows a horizontal strip of header cards, each a title and subtitle TextView filled from the
 * HeaderCardInfo list passed to setData. Each item's width is computed when its view is created,
 * from decideBarViewWidth, the side padding, a small gap and the current item count. Binding first
 * applies theme or dark-background text colors, then formats the texts by card type, then sets the
 * analytics reference info and the click callback. setItemLayout, setDarkModeRes, isMatchParent
 * and isDarkBackground are read during create and bind, so they must be set before data arrives.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.HeaderCardInfo
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.TextUtils

class DecideBarAdapter(
    val iNativeContext: INativeFragmentContext<BaseFragment>, var decideBarViewWidth: Int,
    private val paddingWidth: Int = dp2Px(29.09F)
) : RecyclerView.Adapter<DecideBarAdapter.ViewHolder>() {

    /**
     * The `!!` makes construction throw if the UI context has no context yet.
     */
    val context: BaseActivity = iNativeContext.uiContext.context()!!

    //cardInfo
    private var headerCardInfoList: List<HeaderCardInfo>? = null
    private var onItemClickListener: OnItemClickListener? = null

    //Layout
    var itemWidth = 0
    /**
     * When true, side padding is left out of the width calculation, and four-item rows get the
     * edge adjustment in onBindViewHolder.
     */
    var isMatchParent = false
    /**
     * When true, fixed text colors replace theme colors, and rank cards use the regular arrow.
     */
    var isDarkBackground = false
    private var titleColorRes: List<Int>? =
        null
    private var sutTitleColorRes: List<Int>? =
        null
    /**
     * Read only in onCreateViewHolder, so changing it later affects only views created afterwards.
     */
    private var itemLayoutId: Int = R.layout.view_decide_bar_item


    /**
     * Read only by showComment, to choose the label shown when the review count is zero.
     */
    private var fromCache: Boolean = false//是否来自缓存数据


    fun setItemLayout(layoutId: Int) {
        this.itemLayoutId = layoutId
    }

    fun setDarkModeRes(titleColors: List<Int>?, sutTitleColors: List<Int>?) {
        titleColorRes = titleColors
        sutTitleColorRes = sutTitleColors
    }

    /**
     * 计算itemView的宽度
     */
    private fun computeItemViewWidth(itemView: View) {
        // There is one 0.73dp gap between each pair of neighbours, so n items have n - 1 gaps.
        val gapWidth = dp2Px(0.73f) * (itemCount - 1)
        when {
            // Dividing by n - 0.5 makes the n items together wider than the space by half an item,
            // so the strip overflows and can scroll. For example, with 900px available after the
            // gaps and 5 items, each item is 900 / 4.5 = 200px.
            itemCount > 4 -> {
                val padding = if (!isMatchParent) paddingWidth.toDouble() else 0.0
                val totalWidth = decideBarViewWidth - padding - gapWidth

                val divisor = (itemCount - 0.5).toDouble()
                itemWidth = (totalWidth / divisor).toInt()
            }
            // Four items split the width evenly after padding on both sides.
            itemCount == 4 -> {
                val padding = (if (!isMatchParent) (paddingWidth * 2) else 0).toDouble()
                val count =
                    (decideBarViewWidth - padding - gapWidth).toDouble() / 4
                itemWidth = count.toInt()
            }
            else -> {
                val padding = (if (!isMatchParent) (paddingWidth * 2) else 0).toDouble()
                val count =
                    (decideBarViewWidth - padding - gapWidth).toDouble() / 3
                itemWidth = count.toInt()
            }
        }

        // This writes into the view's existing layout params, so the view must already have them.
        val itemViewLayoutParams = itemView.layoutParams
        itemViewLayoutParams.width = itemWidth
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    /**
     * Collects exposure params for each card whose itemRefInfo yields any. The result is empty
     * when no data is set.
     */
    fun getExposeEventItems(): List<AnalyticParams> {
        val list = mutableListOf<AnalyticParams>()

        headerCardInfoList?.forEach {
            NativeAnalyticUtils.createItemParams(it.itemRefInfo)?.let {
                list.add(it)
            }
        }
        return list
    }

    /**
     * [HeaderCardInfo]
     * type:downloadCount（下载次数）  comment（评论）  apkSize（应用大小）   subscribeNum（订阅数）  rank（榜单）
     */
    fun setData(list: List<HeaderCardInfo>?, fromCache: Boolean) {
        headerCardInfoList = list
        this.fromCache = fromCache
        // Widths are not recomputed here. Only newly created holders get widths based on the new
        // item count.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // In landscape, once the parent has been measured, its width replaces the width passed to
        // the constructor.
        if (!DeviceUtils.isScreenOrientationPortrait(context.resources.configuration) && parent.measuredWidth > 0) {
            decideBarViewWidth = parent.measuredWidth
        }
        //优先使用详情页预加载的布局
        val itemView = (if (iNativeContext.uiContext.activity is AppDetailActivityInner) {
            (iNativeContext.uiContext.activity as AppDetailActivityInner).detailViewPreloader
                .getPreInflatedView(itemLayoutId)
        } else {
            // A preloaded view is used only inside AppDetailActivityInner. If that yields null,
            // the view is inflated normally.
            null
        }) ?: LayoutInflater.from(context).inflate(itemLayoutId, parent, false)
        // The width is set once per holder. Recycled holders keep it, apart from the four-item
        // adjustment made in bind.
        computeItemViewWidth(itemView!!)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Clears any star or arrow left over from a recycled comment or rank card.
        holder.subTitleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        // Safe to unwrap here, because bind only happens when getItemCount, and therefore the
        // list, is non-empty.
        val bean = headerCardInfoList!![position]
        //主题文字颜色
        if (iNativeContext.themeConfig != null) {
            val mainTextColor = iNativeContext.themeConfig?.textColor
            if (!TextUtils.isEmpty(mainTextColor)) {
                // The same theme color string is converted twice, with "FF" for the title and "80"
                // for the subtitle.
                val mainColor = ColorUtils.stringToColorInt(mainTextColor!!, "FF")
                val subColor =
                    ColorUtils.stringToColorInt(mainTextColor, "80")
                holder.titleView.setTextColor(mainColor)
                holder.subTitleView.setTextColor(subColor)
            }
        }

        //深色背景下使用固定的文字颜色
        if (isDarkBackground) {
            holder.titleView.setTextColor(context.getColor(R.color.black_90_transparent))
            holder.subTitleView.setTextColor(context.getColor(R.color.color_666666))
        }
        // An unknown type shows topValue and bottomValue unformatted.
        when (bean.type) {
            "apkSize" -> showApkSize(holder, bean)
            "rank" -> showRank(holder, bean)
            "downloadCount" -> showDownloadCount(holder, bean)
            "subscribeNum" -> showSubscribeCount(holder, bean)
            "comment" -> showComment(holder, bean)
            else -> showDefault(holder, bean)
        }

        val appRefInfo = bean
        // Runs on every bind, so the ref info follows the card's current position. For example,
        // the third card gets id "<componentType>_0_2".
        appRefInfo.initRefInfo(iNativeContext, position.toLong(), "${bean.componentType}_0_$position")
        appRefInfo.itemRefInfo.addLocalOneTrackParams("item_position", position)
        holder.itemView.setOnClickListener {
            // The bean and position are captured at bind time.
            onItemClickListener?.onItemClick(bean, position)
        }
        //matchParent scene
        if (isMatchParent && itemCount == 4) {
            if (position == 0 || position == 3) {
                setItemWidth(holder, 15f)
            } else {
                setItemWidth(holder, -15f)
            }
        }
    }

    /**
     * Adds a dp offset to the adapter-wide itemWidth from the last computeItemViewWidth call.
     * Reassigning layoutParams requests a new layout.
     */
    private fun setItemWidth(holder: ViewHolder, paddingWidth: Float) {
        if (itemCount > 4) return
        val itemView = holder.itemView
        val viewLayoutParams = itemView.layoutParams
        viewLayoutParams.width = itemWidth + dp2Px(paddingWidth)
        itemView.layoutParams = viewLayoutParams
    }

    override fun getItemCount(): Int {
        return headerCardInfoList?.size ?: 0
    }

    /**
     * 应用大小
     */
    private fun showApkSize(holder: ViewHolder, bean: HeaderCardInfo) {
        // Uses topValueSmall when the page forces small APK display, and falls back to 0 bytes
        // when the value is missing.
        val apkSize = if (iNativeContext.pageRefInfo.isForceShowSmallApk) {
            bean.topValueSmall?.toLong()
        } else {
            bean.topValue?.toLong()
        } ?: 0
        holder.titleView.text =
            TextUtils.getByteString(
                apkSize
            )
        holder.subTitleView.text = bean.bottomValue
    }

    /**
     * 订阅数
     */
    private fun showSubscribeCount(holder: ViewHolder, bean: HeaderCardInfo) {
        // A missing value is shown as 0.
        val num = bean.topValue?.toLong() ?: 0
        holder.titleView.text = TextUtils.getNumberString(num, 1)
        holder.subTitleView.text = bean.bottomValue
    }

    /**
     * rank 类型
     */
    private fun showRank(holder: ViewHolder, bean: HeaderCardInfo) {
        holder.titleView.text = bean.topValue
        holder.subTitleView.text = bean.bottomValue
        // The dark arrow is used when dark mode or a theme is active, except on a dark background.
        if ((Client.isEnableDarkMode() || iNativeContext.themeConfig != null) && !isDarkBackground) {
            holder.subTitleView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                R.drawable.detail_ic_decidebar_arrow_right_dark,
                0
            )
        } else {
            holder.subTitleView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                R.drawable.detail_ic_decidebar_arrow_right,
                0
            )
        }
    }

    /**
     * 评论
     */
    private fun showComment(holder: ViewHolder, bean: HeaderCardInfo) {
        holder.titleView.text = bean.topValue
        // bottomValue holds the review count. Zero shows the generic reviews label for cached data
        // and the empty-reviews text for fresh data. Otherwise the count is formatted into
        // reviews_count_format.
        val starCount = bean.bottomValue?.toLong() ?: 0
        var bottomString: String? = ""
        if (starCount == 0L) {
            bottomString = if (fromCache) {
                context.getString(R.string.reviews)
            } else {
                context.getString(R.string.reviews_empty)
            }
        } else {
            bottomString = context.getString(R.string.reviews_count_format,
                TextUtils.getNumberString(starCount, 1))
        }

        holder.subTitleView.text = bottomString
        // Unlike showRank, this choice ignores isDarkBackground.
        if ((Client.isEnableDarkMode() || iNativeContext.themeConfig != null)) {
            holder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                R.drawable.detail_ic_review_star_dark,
                0)
        } else {
            holder.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                0,
                R.drawable.detail_ic_review_star,
                0)
        }
    }

    /**
     * 下载次数
     */
    private fun showDownloadCount(holder: ViewHolder, bean: HeaderCardInfo) {
        // A missing value is shown as 0.
        val num = bean.topValue?.toLong() ?: 0
        holder.titleView.text = TextUtils.getDownloadNumberStringV2(num, 1)
        holder.subTitleView.text = bean.bottomValue
    }

    /**
     * 其他类型
     */
    private fun showDefault(holder: ViewHolder, bean: HeaderCardInfo) {
        holder.titleView.text = bean.topValue
        holder.subTitleView.text = bean.bottomValue
    }

    /**
     * Declared as a fun interface, so a Kotlin lambda can be passed to setOnItemClickListener.
     */
    fun interface OnItemClickListener {
        fun onItemClick(cardInfo: HeaderCardInfo, position: Int)
    }

    /**
     * Any layout given to setItemLayout must contain tv_title and tv_sub_title, because both are
     * looked up here as non-null views.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
        val subTitleView: TextView = itemView.findViewById(R.id.tv_sub_title)
    }
}
