/*
 * Row view that binds a skeleton data item to a horizontal list in its inflated recycler and sets
 * its background for theme and dark mode. onFinishInflate must run before onBindData, because the
 * recycler reference is filled in only there.
 */
package com.xiaomi.appuniverse.business_ui.detail.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.SkeletonData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils

class SkeletonListAppsView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs), IBindable {
    private lateinit var recyclerView: SkeletonRecyclerView

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The inflated layout must contain a SkeletonRecyclerView with id recycler_view; reading
        // the lateinit field before this runs throws.
        recyclerView = findViewById(R.id.recycler_view)
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // The cast throws ClassCastException for any bean other than SkeletonData, and it
        // smart-casts data for the next line.
        data as SkeletonData
        recyclerView.bindListData(
            iNativeContext,
            data.list,
            RecyclerView.HORIZONTAL
        )
    }

    /**
     * Ignores themeConfig and passes only the transparent color resource to DarkUtils.
     */
    override fun adaptTheme(themeConfig: ThemeConfig) {
        DarkUtils.adaptDarkBackground(this, android.R.color.transparent)
    }

    override fun adaptDarkMode() {
        // The background color depends on whether AppDetailUtils reports the direct mail style for
        // this view.
        if (AppDetailUtils.isDirectMailStyle(this)) {
            setBackgroundColor(resources.getColor(R.color.direct_mail_view_bg_color))
        } else {
            setBackgroundColor(resources.getColor(R.color.app_detail_window_bg_color))
        }
    }

    private companion object {
        const val TAG = "SkeletonListAppsView"
    }
}
