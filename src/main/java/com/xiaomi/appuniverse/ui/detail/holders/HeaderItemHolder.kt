/*
 * View holder for a detail page header that keeps a UI context; its bindData takes a nullable
 * AppDetail and binds nothing.
 */
package com.xiaomi.appuniverse.ui.detail.holders

import android.view.View
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetail
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.ui.comment.ui.BaseItemViewHolder

class HeaderItemHolder(var uiContext: UIContext<*>, itemView: View) :
    BaseItemViewHolder(itemView) {
    fun bindData(appDetail: AppDetail?) {}
}
