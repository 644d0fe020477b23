/*
 * Binds one MineMiddleActivityBean into a row that shows a remotely loaded icon and a name, and
 * gives the row a press animation. Calls must come in a fixed order. First, onFinishInflate looks
 * up ivIcon and tvName. Then onBindData fills those views and keeps the bean in menuData, which
 * getItemRefInfoInterface returns afterwards.
 */
package com.xiaomi.appuniverse.common.component.mine_middle

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.ICompatViewContext
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.componentbeans.MineMiddleActivityBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.UriUtils

import miuix.animation.ITouchStyle
import miuix.animation.Folme

class MineMiddleActivityItemView(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs),
    IBindable,
    ISimpleAnalyticInterface,
    ICompatViewContext {
    lateinit var menuData: MineMiddleActivityBean
    /**
     * Resolved on first use, so the context lookup runs at the first bind rather than while the
     * view is being constructed.
     */
    private val activityContext by lazy { getActivityContext(context, 0, 2) }

    lateinit var ivIcon: ImageView
    lateinit var tvName: TextView

    /**
     * Must not run before onBindData, because menuData is lateinit and reading it unset throws
     * UninitializedPropertyAccessException.
     */
    override fun getItemRefInfoInterface(): ItemRefInfoInterface {
        return menuData
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        Trace.beginSection("MineMiddleActivityItemView.onBindData")
        // Throws ClassCastException if a bean of another type is bound to this view.
        menuData = data as MineMiddleActivityBean

        val imageUrl: String =
            UriUtils.getImageUrl(
                menuData.host,
                menuData.icon,
                -1,
                -1,
                80
            )
        GlideUtil.load(
            activityContext,
            ivIcon,
            imageUrl,
            -1,
            R.drawable.native_banner_placeholder
        )
        DarkUtils.adaptDarkImageBrightness(ivIcon, 0.2f)

        // Posted to the main thread. The touch style shrinks the whole row to 95% of its size
        // while pressed, and its transparent tint means no colour overlay is drawn.
        ThreadUtils.runOnMainThread(Runnable {
            val style: ITouchStyle = Folme.useAt(*arrayOf<View>()).touch()
            style.setScale(0.95f)
            style.setTint(Color.TRANSPARENT)
            style.handleTouchOf(this, *arrayOf<miuix.animation.base.AnimConfig>())
        })

        // The name is set on every bind, so a reused view never keeps the text of an earlier bean.
        tvName.text = menuData.name

        Trace.endSection()
    }

    /**
     * Runs once the XML children exist. Both views must be found here before any bind, or
     * onBindData fails on the lateinit fields.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        ivIcon = findViewById(R.id.iv_icon)
        tvName = findViewById(R.id.tv_name)
    }
}
