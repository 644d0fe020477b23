/*
 * A button for quick games that binds app data through helper and wires up its click handling.
 * rebind first installs helper's appArrangeClickListener. For quick games, bindQuickApp then
 * applies the theme colors, replaces that listener with quickGameClickListener and sets the open
 * label. helper must be assigned before rebind; otherwise both listeners resolve to null and the
 * button gets no click handler from here.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.content.Context
import android.graphics.Color
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.BaseAppDataBean
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.DarkUtils

class QuickGameButton : CommonAreaView {

    private var appInfo: AppInfo? = null
    private var refInfo: RefInfo? = null
    private var baseAppDataBean: BaseAppDataBean? = null

    var helper: ActionContainerHelper? = null

    constructor(context: Context, config: ActionContainerConfig) : super(context, config)

    private fun bindQuickApp() {
        val color = context.resources.getColor(R.color.quick_game_theme_color)
        val colorDark = context.resources.getColor(R.color.quick_game_theme_color_dark)
        val colorBolder = context.resources.getColor(R.color.quick_game_theme_bolder_color)
        val colorBolderDark = context.resources.getColor(R.color.quick_game_theme_bolder_color_dark)
        // Button Border
        baseViewConfig.apply {
            borderColor = DarkUtils.adaptDarkRes(colorBolder, colorBolderDark)
            normalTextColor = DarkUtils.adaptDarkRes(color, colorDark)
            textEndColor = color
            internalBackgroundColor = Color.WHITE
        }
        // This runs after rebind's listener assignment, so for quick games this listener wins.
        setOnClickListener((helper?.quickGameClickListener))
        val btnText = context.getString(R.string.native_quickGamesOpen)
        setItemsTextViewText(btnText)
    }

    fun rebind(appInfo: AppInfo?, refInfo: RefInfo?) {
        this.appInfo = appInfo
        this.refInfo = refInfo
        helper?.bind(appInfo, refInfo, baseAppDataBean)
        // This is set on every rebind, including for apps that are not quick games.
        setOnClickListener(helper?.appArrangeClickListener)

        appInfo?.let {
            if (appInfo.isQuickGame) {
                // Rapid Application Button Binder
                bindQuickApp()
            }
        }
    }

    /**
     * Stores the bean first, so helper.bind inside rebind receives it rather than the previous
     * value.
     */
    fun rebindForNative(baseAppDataBean: BaseAppDataBean, refInfo: RefInfo?) {
        this.baseAppDataBean = baseAppDataBean
        appInfo = baseAppDataBean?.appInfo
        rebind(appInfo, refInfo)
    }
}
