/*
 * Extends the Aladdin search item view with a game-node row that shows a name and a description.
 * After the parent bind, onBindData shows the row only when the UI config's showActivityInfo is
 * true. The row also needs bannerPicBean's parent data to be an AppInfoNative with both a
 * non-empty gameNodeName and gameNodeDesc. Every other case hides the row, and its three views are
 * looked up once in onFinishInflate.
 */
package com.xiaomi.appuniverse.common.component.search_aladdin_download_below

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.search_app_top_ad.NativeSearchAladdinItemView
import com.xiaomi.appuniverse.ui.BaseFragment

class NativeSearchAladdinGameNodeItemView(context: Context, attrs: AttributeSet) :
    NativeSearchAladdinItemView(context, attrs) {

    private var gameNodeContent: LinearLayout? = null
    private var gameNodeNameView: TextView? = null
    private var gameNodeDescView:TextView? = null


    private fun bindGameNodeData(){
        val bean= bannerPicBean.parentData
        if (bean is AppInfoNative) {
            // Both fields must be non-empty; an item with a name but a null or empty description
            // hides the whole row rather than showing half of it.
            if (bean.gameNodeName.isNullOrEmpty() || bean.gameNodeDesc.isNullOrEmpty()){
                gameNodeContent?.visibility = GONE
            } else {
                gameNodeContent?.visibility = VISIBLE
                gameNodeNameView?.text = bean.gameNodeName
                gameNodeDescView?.text = bean.gameNodeDesc
            }
        } else {
            gameNodeContent?.visibility = GONE
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        gameNodeContent = findViewById(R.id.ll_game_node)
        gameNodeNameView = findViewById(R.id.tv_game_node_name)
        gameNodeDescView = findViewById(R.id.tv_game_node_desc)
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // bannerPicBean is read only after the parent bind has run.
        super.onBindData(iNativeContext, data, position)
        val uiConfig = bannerPicBean.nativeItemUiConfig
        if (uiConfig?.showActivityInfo == true) {
            bindGameNodeData()
        } else {
            gameNodeContent?.visibility = GONE
        }

    }
}
