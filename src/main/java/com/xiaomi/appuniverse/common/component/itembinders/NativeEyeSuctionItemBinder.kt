/*
 * Binds app items of the eye-suction card on top of BaseCardItemBinder and registers the download
 * button and the item view for child clicks. After the base binding, the enclosing
 * SupportSuggestListAppsView's suggestListHelper sets up the item's download button, using the
 * item's componentType and data.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.eye_suction.NativeEyeSuctionAppItem
import com.xiaomi.appuniverse.common.component.search_information.SupportSuggestListAppsView
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ExceptionUtils

/**
 * 原生的吸睛卡片的应用item
 */
class NativeEyeSuctionItemBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseCardItemBinder(iNativeContext) {

    init {
        addChildClickViewIds(R.id.bt_app_download, R.id.app_item_view)
    }


    override fun bindItem(holder: BaseViewHolder, data: AppInfoNative) {
        super.bindItem(holder, data)

        try {
            // 获取 SupportSuggestListAppsView 为了使用 suggestListHelper 处理下载按钮
            val parentView = adapter?.recyclerView?.parent
            if (parentView is SupportSuggestListAppsView) {
                val itemView = holder.itemView.findViewById<NativeEyeSuctionAppItem>(R.id.app_item_view)
                itemView?.let {
                    parentView.suggestListHelper?.dealWithDownloadBtn(itemView, data.componentType,data)
                }
            }
        } catch (e: Exception) {
            // Any exception from this helper step is caught and passed to
            // ExceptionUtils.throwExceptionIfDebug.
            ExceptionUtils.throwExceptionIfDebug(e)
        }
    }
}
