package com.xiaomi.appuniverse.common.component.downloadbutton

import android.annotation.SuppressLint
import android.content.Context
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.BaseAppDataBean
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo

/**
 * Button of a cloud game: it starts the game in the cloud through the helper instead of
 * downloading it.
 */
@SuppressLint("ViewConstructor")
class CloudGameButton(context: Context, config: ActionContainerConfig) :
    CommonAreaView(context, config) {

    private var baseAppDataBean: BaseAppDataBean? = null

    var helper: ActionContainerHelper? = null

    /**
     * The cloud game click needs the bean, so a plain rebind keeps the one rebindForNative gave.
     */
    fun rebind(appInfo: AppInfo?, refInfo: RefInfo?) {
        helper?.bind(appInfo, refInfo, baseAppDataBean)
        setOnClickListener(helper?.cloudGameClickListener)
        setItemsTextViewText(R.string.cloud_game_detail_btn)
    }

    fun rebindForNative(baseAppDataBean: BaseAppDataBean, refInfo: RefInfo?) {
        this.baseAppDataBean = baseAppDataBean
        rebind(baseAppDataBean.appInfo, refInfo)
    }
}
