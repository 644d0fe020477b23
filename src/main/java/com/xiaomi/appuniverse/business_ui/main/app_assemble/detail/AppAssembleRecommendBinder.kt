/*
 * Binds a recommend component through the standard native binder. When the hosting UI is a
 * NativeFeedVideoFragment, it then asks that fragment to find a player to play, so each bind can
 * start video playback.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.detail

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.itembinders.BaseNativeComponentBinder
import com.xiaomi.appuniverse.ui.BaseFragment

class AppAssembleRecommendBinder(nativeContext: INativeFragmentContext<BaseFragment>) : BaseNativeComponentBinder<AppAssembleRecommendComponent>(
    nativeContext
) {
    override fun bindItem(helper: BaseViewHolder, item: AppAssembleRecommendComponent) {
        super.bindItem(helper, item)
        (iNativeContext.getUIContext() as? NativeFeedVideoFragment)?.apply {
            findPlayerToPlay()
        }
    }
}
