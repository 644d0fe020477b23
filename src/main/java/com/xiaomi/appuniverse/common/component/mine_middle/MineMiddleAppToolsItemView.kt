/*
 * Binds a MineAppToolsBean into a tool entry made of an icon and a name. The icon comes from one
 * of two sources. When resId is null or empty, it is a remote image built from host and icon.
 * Otherwise it is a local drawable looked up by resId in the map from CheckVersionUtils.
 * onFinishInflate must find ivIcon and tvName before onBindData runs, and the bound bean is kept
 * in apptoolsData for getItemRefInfoInterface.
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
import com.xiaomi.appuniverse.common.component.componentbeans.MineAppToolsBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.utils.CheckVersionUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.UriUtils

import miuix.animation.ITouchStyle
import miuix.animation.Folme

class MineMiddleAppToolsItemView(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs),
    IBindable,
    ISimpleAnalyticInterface,
    ICompatViewContext {
    lateinit var apptoolsData: MineAppToolsBean
    /**
     * Computed eagerly when the view is constructed, so the context lookup happens even if the
     * view is never bound.
     */
    private val activityContext: Context = getActivityContext(context, 0, 2)
    lateinit var ivIcon: ImageView
    lateinit var tvName: TextView

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        Trace.beginSection("MineMiddleAppToolsItemView.onBindData")
        // Throws ClassCastException if a bean of another type is passed in.
        apptoolsData = data as MineAppToolsBean

        if (apptoolsData.resId.isNullOrEmpty()) {
            val imageUrl: String = UriUtils.getImageUrl(
                apptoolsData.host,
                apptoolsData.icon,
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
        } else {
            // The !! holds because the branch above already handled null. A resId that is not a
            // key in the map yields null.
            val resourceID: Int? = CheckVersionUtils.getResourcesMap()[apptoolsData.resId!!]
            // With no match the icon is left unchanged, so a reused view keeps whatever image it
            // showed before.
            if (resourceID != null) {
                ivIcon.setImageResource(resourceID)
            }
        }
        // Posted to the main thread. Pressing shrinks this whole view to 95% of its size, and the
        // transparent tint adds no colour overlay.
        ThreadUtils.runOnMainThread(Runnable {
            val style: ITouchStyle = Folme.useAt(*arrayOf<View>()).touch()
            style.setScale(0.95f)
            style.setTint(Color.TRANSPARENT)
            style.handleTouchOf(this, *arrayOf<miuix.animation.base.AnimConfig>())
        })

        DarkUtils.adaptDarkImageBrightness(ivIcon, 0.2f)

        tvName.text = apptoolsData.name

        Trace.endSection()
    }

    /**
     * Narrows the return type to the bean itself. Reading apptoolsData before any bind throws,
     * because the field is lateinit.
     */
    override fun getItemRefInfoInterface(): MineAppToolsBean {
        return apptoolsData
    }

    /**
     * Both child views must be assigned here, before the first onBindData call touches them.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        ivIcon = findViewById(R.id.iv_icon)
        tvName = findViewById(R.id.tv_name)
    }

}
