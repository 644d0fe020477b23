/*
 * Binds an item of the search information module, with both download_btn and app_item_view
 * registered as click targets. When the list sits inside a SupportSuggestListAppsView, that view's
 * suggest-list helper configures the item's download button.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.search_information.NativeSearchInformationAppItem
import com.xiaomi.appuniverse.common.component.search_information.SupportSuggestListAppsView
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ExceptionUtils

/**
 * 搜索-相关资讯模块
 */
class NativeSearchInformationItemBinder (iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseCardItemBinder(iNativeContext) {

    init {
        addChildClickViewIds(R.id.download_btn, R.id.app_item_view)
    }

    override fun bindItem(holder: BaseViewHolder, data: AppInfoNative) {
        super.bindItem(holder, data)

        try {
            val recyclerView = adapter?.recyclerView
            // The helper is reached only through the RecyclerView's direct parent. In any other
            // container the extra download-button step is skipped.
            val currentRecyclerView = recyclerView?.parent as? SupportSuggestListAppsView
            if (currentRecyclerView != null) {
                val currentAppItem : NativeSearchInformationAppItem? = holder.itemView.findViewById(R.id.app_item_view)
                if (currentAppItem != null) {
                    currentRecyclerView.suggestListHelper
                        ?.dealWithDownloadBtn(currentAppItem, data.componentType, data)
                }
            }
        }catch (e : Exception){
            // Any exception from the lookup or the helper call is caught and passed to
            // throwExceptionIfDebug.
            ExceptionUtils.throwExceptionIfDebug(e)
        }

    }

}
