/*
 * Shows a row of up to five tappable menu entries, each a Layer grouping an icon and a title,
 * filled from a BallTabMenuInfo bean, and reports their exposure for analytics. onFinishInflate
 * runs first: it looks up the five icon, title and layer views by id into three arrays and
 * attaches a Folme touch effect to each layer. onBindData then fills slot i from the i-th valid
 * menu item, loads its icon through Glide and hides the unused slots. getExposeEventItems reads
 * the menu list stored by the last bind to build one analytics entry per item.
 */
package com.xiaomi.appuniverse.common.component.ball_tab

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Layer
import androidx.constraintlayout.widget.ConstraintLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BallTabMenuInfo
import com.xiaomi.appuniverse.common.component.componentbeans.BallTabMenuItemInfo
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.UriUtils
import miuix.animation.Folme

/**
 * 球Tab菜单View
 */
class BallTabMenuView : ConstraintLayout, IBindable, INestedAnalyticInterface {
    /**
     * Holds the items from the most recent bind; it stays null until onBindData receives a
     * BallTabMenuInfo.
     */
    private var menuList: ArrayList<BallTabMenuItemInfo>? = null

    /**
     * The three arrays are index-aligned: layer, title and icon at index i all belong to menu slot
     * i, and each array has five elements.
     */
    private lateinit var menuViewList: Array<Layer>
    private lateinit var menuTitleList: Array<TextView>
    private lateinit var menuIconList: Array<ImageView>

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Ids are listed in order 1 to 5, so an array index matches the slot's position on screen.
        menuIconList = arrayOf(
            findViewById(R.id.iv_menu_icon1), findViewById(R.id.iv_menu_icon2),
            findViewById(R.id.iv_menu_icon3), findViewById(R.id.iv_menu_icon4),
            findViewById(R.id.iv_menu_icon5)
        )
        menuTitleList = arrayOf(
            findViewById(R.id.tv_menu_title1), findViewById(R.id.tv_menu_title2),
            findViewById(R.id.tv_menu_title3), findViewById(R.id.tv_menu_title4),
            findViewById(R.id.tv_menu_title5)
        )

        // Each menu layer gets a touch style (no tint, 0.7 factor) applied on the main thread
        menuViewList = arrayOf(
            findViewById<Layer>(R.id.menu1)
                .also { layer ->
                    ThreadUtils.runOnMainThread {
                        Folme.useAt().touch().apply {
                            setTint(Color.TRANSPARENT)
                            setScale(0.7f)
                            handleTouchOf(layer)
                        }
                    }
                },
            findViewById<Layer>(R.id.menu2)
                .also { layer ->
                    ThreadUtils.runOnMainThread {
                        Folme.useAt().touch().apply {
                            setTint(Color.TRANSPARENT)
                            setScale(0.7f)
                            handleTouchOf(layer)
                        }
                    }
                },
            findViewById<Layer>(R.id.menu3)
                .also { layer ->
                    ThreadUtils.runOnMainThread {
                        Folme.useAt().touch().apply {
                            setTint(Color.TRANSPARENT)
                            setScale(0.7f)
                            handleTouchOf(layer)
                        }
                    }
                },
            findViewById<Layer>(R.id.menu4)
                .also { layer ->
                    ThreadUtils.runOnMainThread {
                        Folme.useAt().touch().apply {
                            setTint(Color.TRANSPARENT)
                            setScale(0.7f)
                            handleTouchOf(layer)
                        }
                    }
                },
            findViewById<Layer>(R.id.menu5)
                .also { layer ->
                    ThreadUtils.runOnMainThread {
                        Folme.useAt().touch().apply {
                            setTint(Color.TRANSPARENT)
                            setScale(0.7f)
                            handleTouchOf(layer)
                        }
                    }
                }
        )
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        Trace.beginSection("BallTabMenuView.onBindData")
        // A bean of any other type is ignored, so the views and menuList keep whatever the
        // previous bind set.
        if (data !is BallTabMenuInfo) return
        menuList = data.validMenuList
        // The loop walks the five slots, not the list, so items past the fifth are never shown.
        // With 3 items, slots 0 to 2 are filled, slot 3 becomes INVISIBLE and slot 4 becomes GONE.
        for (index in menuViewList.indices) {
            if (index < menuList!!.size) {
                val item = menuList!![index]
                // Both calls record the slot index on the item; getExposeEventItems later reads
                // the itemRefInfo set up here.
                item.initPos(index)
                // 初始化引用信息
                item.initRefInfo(iNativeContext, index)

                menuTitleList[index].text = item.title
                // The item's src is resolved against the bean's host to get the icon URL that
                // Glide loads next.
                val url = UriUtils.getImageUrl(data.host, item.src, -1, -1, 100)
                GlideUtil.load(context, menuIconList[index], url, -1, -1)
                // Visibility is set explicitly because an earlier bind with fewer items may have
                // hidden this slot.
                menuViewList[index].visibility = View.VISIBLE
            } else {
                // Only the last slot is collapsed with GONE; the other empty slots are INVISIBLE,
                // so they still take up their space in the layout.
                if (index == menuViewList.size - 1) {
                    menuViewList[index].visibility = View.GONE
                } else {
                    menuViewList[index].visibility = View.INVISIBLE
                }
            }
        }
        Trace.endSection()
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams>? {
        // Exposure is reported only when the view is fully visible; otherwise the result is null
        // rather than an empty list.
        if (isCompleteVisible) {
            val list = mutableListOf<AnalyticParams>()
            for (item in menuList!!) {
                val params = NativeAnalyticUtils.createItemParams(item.itemRefInfo)
                // Items whose params come back null are skipped, so the result can be shorter than
                // the menu list.
                if (params != null) {
                    list.add(params)
                }
            }
            return list
        }
        return null
    }

}
