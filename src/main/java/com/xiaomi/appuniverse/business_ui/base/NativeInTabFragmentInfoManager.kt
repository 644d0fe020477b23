/*
 * Builds a fixed table that maps tab tags to native in-tab fragment descriptions, and resolves a
 * tab tag and URL to one of them. Each description holds an ID, a request API path, optional
 * request params, a UI config and, for most entries, a default fragment class.
 * getNativeInTabFragmentInfo normalizes the tag with PageConfig.handleTabTag and looks it up. If
 * there is no exact match and PageConfig.isRankTabPage accepts the tag, it falls back to the
 * shared rank-tab entry. It then writes the tag and URL into the entry it returns, which is the
 * one instance held in the map.
 */
package com.xiaomi.appuniverse.business_ui.base

import com.xiaomi.appuniverse.business_ui.detail.DetailCommentFragment
import com.xiaomi.appuniverse.business_ui.detail.DetailDetailFragment
import com.xiaomi.appuniverse.business_ui.detail.DetailRecommendFragment
import com.xiaomi.appuniverse.business_ui.main.app_assemble.NativeAppAssembleFragment
import com.xiaomi.appuniverse.business_ui.main.game.GameFeatureTabFragment
import com.xiaomi.appuniverse.business_ui.main.game.NativeGameCategoryTabFragment
import com.xiaomi.appuniverse.business_ui.main.homeV2.HomeVideoTabFragment
import com.xiaomi.appuniverse.business_ui.main.homeV2.ShortPlayTabFragment
import com.xiaomi.appuniverse.business_ui.main.live.LiveTabFragment
import com.xiaomi.appuniverse.business_ui.main.rank.NativeRankSubPageFragment
import com.xiaomi.appuniverse.business_ui.main.rank.RankTabFragment
import com.xiaomi.appuniverse.model.PageConfig
import com.xiaomi.appuniverse.util.Client

class NativeInTabFragmentInfoManager {
    /**
     * Keys are tab tags as returned by PageConfig.handleTabTag. Every entry is created once in
     * init and is never replaced, so callers always get the same objects back.
     */
    private val fragmentInfoMap: HashMap<String, NativeInTabFragmentInfo> = HashMap()

    init {
        // One map object is passed to every entry that takes params. The device level is read only
        // once, when the singleton is built, so a later change to it is not seen here.
        val params: MutableMap<String, Any> = LinkedHashMap()
        params["deviceLevel"] = Client.getDeviceLevel()
        fragmentInfoMap["native_market_feature"] = NativeInTabFragmentInfo(
            "native_market_feature",
            "featuredV5",
            params,
            NativeFeedFragment.UIConfig(true)
        ).apply {
            defaultInTabFragmentClass = HomeVideoTabFragment::class.java
        }
        // The key native_market_playlet differs from the ID native_market_series_collection, and
        // lookups match on the key only.
        fragmentInfoMap["native_market_playlet"] = NativeInTabFragmentInfo(
            "native_market_series_collection",
            "featuredV5/playletVideo",
            null,
            NativeFeedFragment.UIConfig(true)
        ).apply {
            defaultInTabFragmentClass = ShortPlayTabFragment::class.java
        }
        fragmentInfoMap["native_app_assemble_home"] = NativeInTabFragmentInfo(
            "native_app_assemble",
            "app/assemble",
            null,
            NativeFeedFragment.UIConfig(true)
        ).apply {
            defaultInTabFragmentClass = NativeAppAssembleFragment::class.java
        }
        fragmentInfoMap["native_market_sub_live"] = NativeInTabFragmentInfo(
            "native_market_sub_live",
            "featuredV5/live",
            null,
            NativeFeedFragment.UIConfig(true)
        ).apply {
            defaultInTabFragmentClass = LiveTabFragment::class.java
        }
        // This entry and the next one set no defaultInTabFragmentClass here, unlike the entries
        // around them.
        fragmentInfoMap["native_market_myFavorite"] = NativeInTabFragmentInfo(
            "native_market_myFavorite",
            "zone/find_what_you_love",
            null,
            NativeFeedFragment.UIConfig(true)
        )
        fragmentInfoMap["native_market_myActivities"] = NativeInTabFragmentInfo(
            "native_market_myActivities",
            "zone/welfare_activities",
            null,
            NativeFeedFragment.UIConfig(true)
        )
        fragmentInfoMap["native_market_suggest"] = NativeInTabFragmentInfo(
            "native_market_suggest",
            "recommend/gameV2",
            params,
            NativeFeedFragment.UIConfig(true)
        ).apply {
            defaultInTabFragmentClass = GameFeatureTabFragment::class.java
        }
        fragmentInfoMap["native_market_game_suggest_category"] = NativeInTabFragmentInfo(
            "native_market_game_suggest_category",
            "",
            params,
            NativeFeedFragment.UIConfig(true)
        ).apply {
            defaultInTabFragmentClass = NativeGameCategoryTabFragment::class.java
        }
        fragmentInfoMap["native_market_rank_software"] = NativeInTabFragmentInfo(
            "native_market_rank_software",
            "",
            params,
            NativeFeedFragment.UIConfig(true)
        ).apply {
            defaultInTabFragmentClass = NativeRankSubPageFragment::class.java
        }
        // The software rank entry and this game rank entry use the same fragment class and differ
        // only in key and ID.
        fragmentInfoMap["native_market_rank_game"] = NativeInTabFragmentInfo(
            "native_market_rank_game",
            "",
            params,
            NativeFeedFragment.UIConfig(true)
        ).apply {
            defaultInTabFragmentClass = NativeRankSubPageFragment::class.java
        }

        // No normal tab tag is expected to match this key exactly. getNativeInTabFragmentInfo
        // reaches it as the fallback for any rank tab tag that has no entry of its own.
        fragmentInfoMap["native_rank_tab_"] = NativeInTabFragmentInfo(
            "",
            "toplist/v4",
            params,
            NativeFeedFragment.UIConfig(true)
        ).apply {
            defaultInTabFragmentClass = RankTabFragment::class.java
        }

        // This entry and the two after it share the ID detail. Two of their paths contain an
        // {appId} placeholder, which this class does not fill.
        fragmentInfoMap["native_market_detail"] = NativeInTabFragmentInfo(
            "detail",
            "app/detailtab/{appId}",
            null,
            NativeFeedFragment.UIConfig(true)
        ).apply {
            defaultInTabFragmentClass = DetailDetailFragment::class.java
        }

        fragmentInfoMap["native_market_recommend"] = NativeInTabFragmentInfo(
            "detail",
            "app/recommendtab/{appId}",
            null,
            NativeFeedFragment.UIConfig(true)
        ).apply {
            defaultInTabFragmentClass = DetailRecommendFragment::class.java
        }

        fragmentInfoMap["native_market_comment"] = NativeInTabFragmentInfo(
            "detail",
            "usercomment/app/listV2",
            null,
            NativeFeedFragment.UIConfig(true)
        ).apply {
            defaultInTabFragmentClass = DetailCommentFragment::class.java
        }
    }

    /**
     * Returns null when the normalized tag has no entry and is not a rank tab. For example,
     * native_market_suggest returns the GameFeatureTabFragment entry with tabUrl set to the given
     * URL. Because the returned entry is shared, each call overwrites the tabTag and tabUrl that
     * earlier callers received.
     */
    fun getNativeInTabFragmentInfo(tabTag: String, tabUrl: String): NativeInTabFragmentInfo? {
        var fragmentName = PageConfig.handleTabTag(tabTag)
        var fragmentInfo = fragmentInfoMap[fragmentName]
        if (fragmentInfo == null) {
            // The fallback applies only after an exact lookup fails, so a rank tag with its own
            // key keeps that entry.
            if (PageConfig.isRankTabPage(fragmentName)) {
                fragmentInfo = fragmentInfoMap["native_rank_tab_"]
            }
        }
        // This stores the normalized name, not the raw tabTag. For the rank fallback it replaces
        // the shared entry's empty ID-side tag with the specific rank tag. The safe calls leave a
        // null result untouched.
        fragmentInfo?.tabTag = fragmentName
        fragmentInfo?.tabUrl = tabUrl
        return fragmentInfo
    }

    companion object {
        /**
         * With SYNCHRONIZED, all threads share one instance. It is built on the first getManager
         * call, and that is when init runs.
         */
        private val manager = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NativeInTabFragmentInfoManager() }

        @JvmStatic
        fun getManager(): NativeInTabFragmentInfoManager = manager.value
    }
}
