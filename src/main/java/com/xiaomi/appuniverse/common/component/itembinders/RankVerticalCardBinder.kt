/*
 * Binds the store's vertical rank card: the three rank pictures become child-click targets, and a
 * click on the whole item is routed to the shared banner jump logic.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SingleItemListAppsComponent
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import org.json.JSONObject

/**
 * 商店excel排行榜
 *
 * @package: com.xiaomi.appuniverse.common.component.itembinders
 * @className: RankVerticalCardBinder
 */
class RankVerticalCardBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : SingleItemListAppsBinder(iNativeContext) {

    init {
        addChildClickViewIds(R.id.rank_pic1, R.id.rank_pic2, R.id.rank_pic3)
    }

    /**
     * Replaces the parent's item click without calling super. With no data it does nothing;
     * otherwise it serializes the data to JSON and passes it with its item ref info, download ref
     * and, where supported, a shared-element transition built from the clicked view.
     */
    override fun onClick(holder: BaseViewHolder, view: View, data: SingleItemListAppsComponent, position: Int) {
        data.data?.let {
            JumpUtils.dealWithBannerJumps(iNativeContext,
                    JSONObject(JSONParser.get().objectToJSON(it)),
                    it.itemRefInfo, it.getDownloadRefInfo(iNativeContext).downloadRef,
                    SharedElementAnimatorHelper.generateSharedElementIfSupport(view))
        }
    }
}
