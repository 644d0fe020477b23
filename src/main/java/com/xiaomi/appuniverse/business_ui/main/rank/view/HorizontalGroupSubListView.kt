/*
 * Draws a group card: a label header above a horizontal row of app tiles. onBindData casts the
 * data to ListAppsData and returns early when its app list is null or empty. Otherwise it paints a
 * gradient background picked by the card's position, binds the label and its "more" click, then
 * binds the tiles. Tiles are reused by index, created on demand and trimmed to the list size. Both
 * kinds of click serialise a bean to JSON and pass it to JumpUtils.dealWithBannerJumps. Exposure
 * analytics gather events from the tiles that are on screen. Views are looked up in
 * onFinishInflate, which must run before binding.
 */
package com.xiaomi.appuniverse.business_ui.main.rank.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.BaseHorizontalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.SharedElementAnimatorHelper
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace
import java.util.ArrayList
import org.json.JSONObject

/**
 * 横向分组：一个分组标题 + 水平横向滑动子列表
 */
class HorizontalGroupSubListView(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs), IBindable,
    INestedAnalyticInterface {
    companion object {
        const val TAG = "HorizontalGroupSubListView"
    }
    
    private lateinit var labelView: CommonLabelView
    private lateinit var linearLayout: LinearLayout
    private lateinit var layoutInflater: LayoutInflater
    private lateinit var contentView:LinearLayout

    /**
     * Five light and five dark tints; a card picks one with position % 5, so the colours cycle
     * every five cards.
     */
    private val lightColor = intArrayOf(R.color.color_FFF3EE,R.color.color_EEFAFF,R.color.color_FFF2FE,R.color.color_F3F2FF,R.color.color_FFF8EE)
    private val darkColor = intArrayOf(R.color.color_372b25,R.color.color_283439,R.color.color_261b25,R.color.color_1E1D30,R.color.color_302e1f)
    /**
     * Read once at construction and used as the bottom stop of every background gradient.
     */
    private val bottomColor = resources.getColor(
        DarkUtils.adaptDarkRes(R.color.color_FAFAFA,R.color.color_242424)
    )

    /**
     * Chosen once when the view is built, so a later dark-mode change does not switch palettes for
     * this instance.
     */
    private val backgroundColorArr = if (Client.isEnableDarkMode()) darkColor else lightColor


    /**
     * Reuses the child at index if one exists; getChildAt returns null past the end, so a new tile
     * is inflated and appended. Callers ask for indices in order from 0, so the appended tile
     * lands at the requested index.
     */
    private fun getItemView(index: Int): View {
        var itemView = linearLayout.getChildAt(index)
        if (itemView == null) {
            // With a null parent the inflated root gets no layout params, so a width of 104.73dp
            // and 3.5dp side margins are set by hand.
            layoutInflater.inflate(R.layout.horizontal_group_app_item_view, null).let {
                itemView = it as BaseHorizontalItemView
                val params = LayoutParams(ResourceUtils.dp2px(104.73f), LayoutParams.WRAP_CONTENT)
                params.setMargins(ResourceUtils.dp2px(3.5f), 0, ResourceUtils.dp2px(3.5f), 0)
                it.layoutParams = params
                linearLayout.addView(itemView)
            }

        }
        return itemView
    }

    private fun initAppInfoPos(appInfoNative: AppInfoNative, parentPosition: Int, currentPosition: Int) {
        // Example: card position 2 and tile index 3 give (2 + 1) * 100 + 3 = 303. Values stay
        // distinct per card only while the index is below 100.
        val displayPostion = (parentPosition + 1) * 100 + currentPosition
        appInfoNative.initPos(displayPostion)
        appInfoNative.initItemPosition(displayPostion)
    }


    private fun onBindChildItem(
        appsData: List<AppInfoNative>,
        position: Int,
        iNativeContext: INativeFragmentContext<BaseFragment>
    ) {
        // On each bind the click listener is replaced, so it captures the current position, index
        // and bean rather than stale ones.
        appsData.forEachIndexed { index, appInfoNative ->
            getItemView(index).let { itemView ->
                Log.d(TAG, "init  $position , $index , ${appInfoNative.displayName} , $linearLayout , $itemView")
                itemView.setOnClickListener {
                    onItemClick(position, index, appInfoNative, itemView, iNativeContext)
                }

                initAppInfoPos(appInfoNative, position, index)
                (itemView as BaseHorizontalItemView).onBindItem(iNativeContext, appInfoNative, index)
            }
        }
        // Example: the previous bind had 8 tiles and this one has 5, so removeViews(5, 3) drops
        // the extra three.
        if (linearLayout.childCount > appsData.size) {
            linearLayout.removeViews(appsData.size, linearLayout.childCount - appsData.size)
        }

    }


    private fun onItemClick(
        position: Int,
        index: Int,
        appInfoNative: AppInfoNative,
        itemView: View,
        iNativeContext: INativeFragmentContext<BaseFragment>
    ) {
        Log.d(TAG, "click $position , $index , ${appInfoNative.displayName}  , $linearLayout   , $itemView")

        JumpUtils.dealWithBannerJumps(iNativeContext,
            JSONObject(JSONParser.get().objectToJSON(appInfoNative)),
            appInfoNative.itemRefInfo,
            appInfoNative.getDownloadRefInfo(iNativeContext).downloadRef,
            SharedElementAnimatorHelper.generateSharedElementIfSupport(itemView))

       
    }

    private fun onMoreClick(
        category: ListAppsData,
        iNativeContext: INativeFragmentContext<BaseFragment>
    ) {
        // The category is serialised to JSON and its actionType is set to 6 before the jump.
        JSONObject(JSONParser.get().objectToJSON(category))
            .apply {
                put("actionType", 6)

            }.let {
                JumpUtils.dealWithBannerJumps(iNativeContext, it, category.itemRefInfo)
            }
    }


    /**
     * The gradient runs from the given colour at the top to bottomColor at the bottom, with the
     * corner radius from dp_14_54.
     */
    fun getDrawable(solidColor: Int): GradientDrawable {
        return GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(solidColor, bottomColor)).apply {
            cornerRadius = resources.getDimension(R.dimen.dp_14_54)
        }
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams> {
        val analyticsParamsList: MutableList<AnalyticParams> = ArrayList()
        val childCount = linearLayout.childCount
        // A row with no tiles yields an empty list.
        if (childCount <= 0) {
            return analyticsParamsList
        }
        for (i in 0 until childCount) {
           (linearLayout.getChildAt(i) as BaseHorizontalItemView).let {
               // Skips a tile that is not VISIBLE, sits under a hidden ancestor, or has no visible
               // rectangle on screen; return@let moves on to the next child.
               if(it.visibility != View.VISIBLE || !it.isShown || !it.getGlobalVisibleRect(Rect())){
                   return@let
               }

               val exposeEventItems = it.getExposeEventItems(isCompleteVisible)
               if (null != exposeEventItems) {
                   analyticsParamsList.addAll(exposeEventItems)
               }  
           }
        }
        return analyticsParamsList
    }

    @SuppressLint("InflateParams")
    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        Trace.beginSection("HorizontalGroupSubListView.onBindData")
        val category = data as ListAppsData

        val listApp = category.listApp
        // With no apps, the background, label and tiles from the previous bind are left as they
        // were.
        if (listApp.isNullOrEmpty()) {
            return
        }
        // Example: position 7 gives 7 % 5 = 2, the third colour of the active palette.
        setBackground(getDrawable(resources.getColor(backgroundColorArr[(position % 5)])))

        // The label is bound first, and its "more" listener then opens the category with the same
        // context.
        labelView.onBindItem(iNativeContext, category.commonLabelData)

        labelView.setOnMoreClickListener {
            onMoreClick(category, iNativeContext)
        }
        // Tiles are bound last, each receiving this card's position for its display position.
        onBindChildItem(listApp, position, iNativeContext)
        Trace.endSection()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        labelView = findViewById(R.id.label)
        linearLayout = findViewById(R.id.horizontal_group_sub_list)
        contentView = findViewById(R.id.content_view)
        layoutInflater = LayoutInflater.from(context)
        // Sets a weight sum of 3 on the row of tiles.
        linearLayout.weightSum = 3f

        // Posts a Folme touch effect (scale 0.95, tint 0) that reacts to touches on this whole
        // card.
        ThreadUtils.runOnMainThread {
            miuix.animation.Folme.useAt().touch().run {
                this.setScale(0.95f)
                this.setTint(0)
                this.handleTouchOf(this@HorizontalGroupSubListView)
            }
        }



    }
}
