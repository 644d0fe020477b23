/*
 * Renders one car row: a rank badge, a photo, the model name, a price range, a sales count and
 * tags, plus a button that opens a price-inquiry page. onFinishInflate finds the child views, and
 * onBindData fills them from a CarExploreBean only when the bean differs from the one already
 * bound. The bean is kept for later clicks and exposure. The first three positions draw the rank
 * as an image, chosen from one of two image sets by system version, and later positions draw it as
 * a number. Exposure params are reported only when the whole row is visible on screen.
 */
package com.xiaomi.appuniverse.common.component.car_explore.view

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.car_explore.CarExploreBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.common.utils.appendTagSplitIcon
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.UriUtils
import org.json.JSONObject

class CarExploreItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs), IBindable, IAnalyticInterface {
    private var ivRank: ImageView? = null
    private var tvRank: TextView? = null
    private var ivCar: ImageView? = null
    private var carModel: TextView? = null
    private var carPrice: TextView? = null
    private var carTag: TextView? = null
    private var carNum: TextView? = null
    private var queryBtn: TextView? = null
    /**
     * Bean currently shown. The click handler, icon loader, tag builder and exposure code all read
     * it.
     */
    private var carExploreBean: CarExploreBean? = null
    /**
     * Keys 0 to 2 hold the images for ranks 1 to 3. Keys 3 to 5 hold the alternate set used when
     * Client.isHighMiuiVersion() is true.
     */
    private val localImageMap: MutableMap<Int, Int> = mapOf(
        0 to R.drawable.native_rank_item_svg_1,
        1 to R.drawable.native_rank_item_svg_2,
        2 to R.drawable.native_rank_item_svg_3,
        3 to R.drawable.native_rank_item_svg_1_misans,
        4 to R.drawable.native_rank_item_svg_2_misans,
        5 to R.drawable.native_rank_item_svg_3_misans
    ).toMutableMap()

    private fun initView() {
        ivRank = findViewById(R.id.iv_rank)
        tvRank = findViewById(R.id.tv_rank)
        ivCar = findViewById(R.id.iv_car)
        carModel = findViewById(R.id.tv_car_model)
        carPrice = findViewById(R.id.tv_car_price)
        carTag = findViewById(R.id.tv_car_tag)
        carNum = findViewById(R.id.tv_car_num)
        queryBtn = findViewById(R.id.query_btn)
    }

    /**
     * Serializes the bean to JSON, sets "url" to consultPriceLink, and tags the ref info with a
     * button_word label and click_area "button", which sets this click apart from a plain row
     * click. Returns without jumping when serialization gives an empty string.
     */
    private fun onQueryButtonClick(iNativeContext: INativeFragmentContext<BaseFragment>) {
        this.carExploreBean?.let { bean ->
            val json = JSONParser.get().objectToJSON(bean)
            if (TextUtils.isEmpty(json)) {
                return
            }
            val jsonObject = JSONObject(json)
            jsonObject.put("url", bean.consultPriceLink)
            val refInfo = bean.itemRefInfo
            refInfo.addLocalOneTrackParams("button_word", "询底价")
            refInfo.addLocalOneTrackParams("click_area", "button")
            JumpUtils.openMinaApp(
                context,
                jsonObject,
                refInfo,
                iNativeContext.analyticsParams
            )
        }
    }

    /**
     * Builds the image URL from the bean's host and icon, the view's current width and height, and
     * 80. It loads the image with the same drawable as placeholder and error image.
     */
    private fun setItemIcon() {
        ivCar?.also {
            GlideUtil.load(
                context,
                it,
                UriUtils.getImageUrl(
                    carExploreBean?.host,
                    carExploreBean?.icon,
                    width,
                    height,
                    80
                ),
                R.drawable.search_result_area_r18_placeholder,
                R.drawable.search_result_area_r18_placeholder,
                false
            )
        }
    }

    /**
     * Positions 0 to 2 show an image badge and hide the number. For example, position 1 reads key
     * 4 on a high version and key 1 otherwise. From position 3 on, the number is shown instead, so
     * position 3 shows "4" with a 14.545455 dp margin.
     */
    private fun setRankText(position: Int) {
        val margin: Int
        if (position < 3) {
            tvRank?.isVisible = false
            ivRank?.isVisible = true
            val index = if (Client.isHighMiuiVersion()) position + 3 else position
            localImageMap[index]?.let {
                ivRank?.setImageResource(it)
            }
            // The first row gets a 9.090909 dp margin, and the other image rows get 7.2727275 dp.
            margin = if (position == 0) dp2Px(9.090909f) else dp2Px(7.2727275f)
        } else {
            tvRank?.isVisible = true
            ivRank?.isVisible = false
            tvRank?.text = (position + 1).toString()
            margin = dp2Px(14.545455f)
        }
        (ivRank?.layoutParams as? FrameLayout.LayoutParams)?.leftMargin = margin
    }

    /**
     * Joins the tags with a split icon between them, so ["a","b","c"] becomes a, icon, b, icon, c.
     * A null or empty list hides the tag view. The view receives the result of toString, a plain
     * String.
     */
    private fun setTags() {
        val tags = carExploreBean?.tags
        if (tags.isNullOrEmpty()) {
            carTag?.isVisible = false
        } else {
            carTag?.let {
                it.isVisible = true
                val tagText = SpannableStringBuilder()
                tagText.append(tags[0])
                tags.subList(1, tags.size).forEach { tag ->
                    tagText.appendTagSplitIcon(carExploreBean?.componentType)
                        .append(tag)
                }
                it.text = tagText.toString()
            }
        }
    }

    /**
     * Does not read isCompleteVisible and tests complete visibility itself. It returns at most one
     * entry, and none when the bean has no ref info or createItemParams returns null.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams> {
        val params: MutableList<AnalyticParams> = mutableListOf()
        if (UIUtils.isViewCompleteVisible(this)) {
            carExploreBean?.itemRefInfo?.let {
                val analyticParams = NativeAnalyticUtils.createItemParams(it, false, true)
                analyticParams?.let {
                    params.add(it)
                }
            }
        }
        return params
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // A bean equal to the one already bound is skipped, so no view is updated.
        if ((data is CarExploreBean) && data != carExploreBean) {
            this.carExploreBean = data
            carExploreBean?.let { item ->
                carModel?.text = item.seriesName
                carPrice?.also {
                    // Prices are divided by 10000 before display, so a minPrice of "125000"
                    // becomes 12.5. A null or non-numeric value counts as 0.0.
                    if (item.isPriceValid() == true) {
                        it.isVisible = true
                        val minPrice =
                            (item.minPrice?.toDoubleOrNull() ?: 0.0) / 10000
                        val maxPrice =
                            (item.maxPrice?.toDoubleOrNull() ?: 0.0) / 10000
                        it.text = it.resources.getString(
                            R.string.car_price_text,
                            minPrice.toString(),
                            maxPrice.toString()
                        )
                    } else {
                        it.isVisible = false
                    }
                }
                // Null sales show as 0. The "%,d" pattern groups digits using the default locale,
                // so 12345 becomes "12,345" in an English locale.
                val salesNumber = item.sales?.toLong() ?: 0L
                carNum?.also {
                    it.text = String.format(
                        "%,d",
                        salesNumber
                    )
                }
                // The rank comes from the bind position, not from the bean.
                setRankText(position)
                setTags()
                setItemIcon()
                // The listener is set again on each new bind, and the click reads the bean field
                // at click time.
                queryBtn?.setOnClickListener {
                    onQueryButtonClick(iNativeContext)
                }
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
    }
}
