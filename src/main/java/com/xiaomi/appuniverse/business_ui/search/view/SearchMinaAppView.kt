/*
 * Binds a mini-app search result into an inflated layout: a Glide-loaded icon, a name, a
 * description and an action button that opens the mini app. onFinishInflate must run first,
 * because it looks up the lateinit views and applies dark-mode colors. onBindData then fills the
 * views and stores the bean that getItemRefInfoInterface hands back.
 */
package com.xiaomi.appuniverse.business_ui.search.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.ImageView
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.componentbeans.SearchMinaAppsBean
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.UriUtils

class SearchMinaAppView(context: Context?, attrs: AttributeSet?) :
    RelativeLayout(context, attrs), IBindable, ISimpleAnalyticInterface {

    private lateinit var iconIv : ImageView
    private lateinit var nameTv : TextView
    private lateinit var decTv : TextView
    private lateinit var actionContainer: ActionContainer
    private lateinit var searchMinaAppsBean: SearchMinaAppsBean
    override fun getItemRefInfoInterface(): ItemRefInfoInterface {
        // Throws UninitializedPropertyAccessException if called before the first onBindData.
        return searchMinaAppsBean
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Any bean other than SearchMinaAppsBean fails here with ClassCastException.
        val minaApp = data as SearchMinaAppsBean
        this.searchMinaAppsBean = minaApp
        // The image URL is built from the thumbnail and the icon. The same placeholder drawable is
        // passed for both drawable arguments.
        GlideUtil.load(
            context, iconIv,
            UriUtils.getImageUrl(minaApp.thumbnail, minaApp.icon, -1, -1, 80),
            R.drawable.place_holder_icon, R.drawable.place_holder_icon, 10
        )
        nameTv.text = minaApp.displayName
        decTv.text = minaApp.description

        actionContainer.bindNoStateButton(1)
        // Only the action button opens the mini app. Its listener is replaced on each bind, so it
        // uses the latest bean and that bean's pos.
        actionContainer.setOnClickListener {
            JumpUtils.openMinaApp(iNativeContext, minaApp, data.pos)
        }
    }



    @SuppressLint("UseCompatLoadingForColorStateLists")
    override fun onFinishInflate() {
        super.onFinishInflate()
        iconIv = findViewById(R.id.app_icon)
        nameTv = findViewById(R.id.display_name)
        decTv = findViewById(R.id.description)
        actionContainer = findViewById(R.id.download_action_btn)

        // This resets the flag to false before the dark-mode check, which sets it back to true
        // only when dark mode is enabled.
        actionContainer.baseViewConfig.transparentBg = false

        // In dark mode the background, both text colors, the button's transparent background and
        // its disabled text color are replaced. In light mode the layout's own colors stay.
        if (Client.isEnableDarkMode()){
            setBackgroundColor(
                resources.getColor(R.color.search_mini_app_background_dark)
            )
            decTv.setTextColor(Color.parseColor("#4DFFFFFF"))
            nameTv.setTextColor(Color.parseColor("#B3FFFFFF"))
            actionContainer.baseViewConfig.transparentBg = true
            actionContainer.baseViewConfig.disableTextColor =
                resources.getColor(R.color.color_4D_FFFFFF)
        }
    }

}
