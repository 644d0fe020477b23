/*
 * Names each detail tab kind together with its string tag; DetailPagerTabContainer looks up the
 * native comment tab by this tag.
 */
package com.xiaomi.appuniverse.business_ui.detail

enum class DetailTabType(val tag: String) {
    DETAIL_TAB("detailTab"),
    COMMENT_TAB("commentTab"),
    VIDEO_TAB("videoTab"),
    RECOMMEND_TAB("recommendTab"),
    NATIVE_DETAIL_TAB("native_market_detail"),
    NATIVE_RECOMMEND_TAB("native_market_recommend"),
    NATIVE_COMMENT_TAB("native_market_comment");
}
