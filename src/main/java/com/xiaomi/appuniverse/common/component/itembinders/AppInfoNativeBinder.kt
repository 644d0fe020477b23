/*
 * Base binder for AppInfoNative items that adds tap routing after the parent's onClick. Under
 * self-download, the item is serialised to JSON and passed to JumpUtils.dealWithBannerJumps with
 * its ref info and, where supported, a shared-element animation. Otherwise the market deep link is
 * opened, but only for items that carry appInfo.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.JumpMarketDpUtil
import org.json.JSONObject

abstract class AppInfoNativeBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeBeanBinder<AppInfoNative>(iNativeContext) {
    override fun onClick(holder: BaseViewHolder, view: View, data: AppInfoNative, position: Int) {
        super.onClick(holder, view, data, position)
        if (Client.useSelfDownload()) {
            JumpUtils.dealWithBannerJumps(iNativeContext,
                JSONObject(JSONParser.get().objectToJSON(data)),
                data.itemRefInfo, data.getDownloadRefInfo(iNativeContext).downloadRef,
            SharedElementAnimatorHelper.generateSharedElementIfSupport(view))
        } else {
            // Without appInfo, the tap does nothing beyond the parent's handling.
            data.appInfo?.let {
                JumpMarketDpUtil.handleOpenMarketDp(
                    it,
                    3
                )
            }
        }
    }
}
