/*
 * Holds route constants: the argument key that carries a fragment route, and the path strings for
 * fragment and activity routes. Every path begins with /h52native, which is also the start
 * fragment path.
 */
package com.xiaomi.appuniverse.business_ui.base

object RouterConstants {
    /**
     * 框架参数
     */
    const val KEY_FRAGMENT_URL = "routerFragmentUrl"

    object FragmentRouterPath {
        /**
         * 起始页
         */
        const val FRAGMENT_URL_START = "/h52native"

        /**
         * TAB 页面
         */
        const val FRAGMENT_URL_IN_TAB = "/h52native/home/InTab"

        /**
         * 搜索 guide 页
         */
        const val FRAGMENT_URL_SEARCH_GUIDE = "/h52native/search/Guide"

        /**
         * 搜索 sug 页
         */
        const val FRAGMENT_URL_SEARCH_SUG = "/h52native/search/Sug"

        /**
         * 搜索 result 页
         */
        const val FRAGMENT_URL_SEARCH_RESULT = "/h52native/search/Result"

        /**
         * 搜索 v1 result 页
         */
        const val FRAGMENT_URL_SEARCH_RESULT_V1 = "/h52native/search/V1/Result"
    }

    /**
     * Activity paths share the /h52native prefix with the fragment paths, so the two groups differ
     * only in their suffixes, for example /h52native/search and /h52native/search/Guide.
     */
    object ActivityRouterPath {
        const val ACTIVITY_URL_GAME_CATEGORY_PAGE = "/h52native/gameCategory"
        const val ACTIVITY_URL_SEARCH_PAGE = "/h52native/search"
        const val ACTIVITY_URL_TODAY_PAGE = "/h52native/today"
        const val ACTIVITY_URL_TODAY_DETAIL_PAGE = "/h52native/todayDetail"
    }
}
