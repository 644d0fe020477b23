/*
 * Game feature tab fragment. Inside a MarketTabActivity it reuses the content view that the
 * activity's quickLaunchHelper supplies, and otherwise returns null. Its RecyclerView cache config
 * is built on the first request and stored, so later calls return that same object. The
 * per-view-type pool gives 15 slots to the featured app item layout and 10 each to horizontal apps
 * and the featured list. The other overrides return true to turn on base-class behaviours.
 */
package com.xiaomi.appuniverse.business_ui.main.game

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.business_ui.base.NativeInTabFragment
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.common.component.base.BaseNativeMapping
import com.xiaomi.appuniverse.common.component.horizontalapps.HorizontalAppsBinder
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedListAppItemBinderV2
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedListBinder

import java.util.HashMap

class GameFeatureTabFragment : NativeInTabFragment() {
    /**
     * Null until the first getRecycleViewCacheConfig call fills it; it is never reset afterwards.
     */
    private var recycleCacheConfig: NativeFeedFragment.RecycleViewCacheConfig? = null

    override fun getLayoutContentView(parent: ViewGroup?): View? {
        context?.apply {
            if (this is MarketTabActivity) {
                // This is null when the activity has no quickLaunchHelper.
                return quickLaunchHelper?.getGameFeedTabContentView()
            }
        }
        return null
    }

    override fun getRecycleViewCacheConfig(): NativeFeedFragment.RecycleViewCacheConfig {
        // The map is rebuilt on every call but is only used when no config has been stored yet.
        val viewTypesCachePoolSize = HashMap<Int, Int>().apply {
            // 通用卡片
            put(BaseNativeMapping.getLayoutId(FeaturedListAppItemBinderV2::class.java), 15)
            // 横向卡片
            put(BaseNativeMapping.getLayoutId(HorizontalAppsBinder::class.java), 10)
            // 主推荐
            put(BaseNativeMapping.getLayoutId(FeaturedListBinder::class.java), 10)
        }
        // The plain numbers and flag are passed in RecycleViewCacheConfig's constructor order; the
        // map supplies the per-layout pool sizes.
        return recycleCacheConfig ?: NativeFeedFragment.RecycleViewCacheConfig(
            10,
            10,
            15,
            viewTypesCachePoolSize,
            true,
            3
        ).also {
            recycleCacheConfig = it
        }
    }

    override fun isNeedResetFromExternal(): Boolean {
        return true
    }

    override fun isSupportClickSelectTabShowLoading(): Boolean {
        return true
    }

    override fun needParentLoading(): Boolean {
        return true
    }

    override fun supportCheckRepeatRefresh(): Boolean {
        return true
    }
}
