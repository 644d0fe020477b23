/*
 * Constants naming the detail page and the full, half-page and mini-card entrances it can be
 * opened from.
 */
package com.xiaomi.appuniverse.ui.detail

class DetailEntranceType {
    companion object {
        // 详情页的曝光类型
        const val DETAIL = "detail"

        // 其他类型
        const val EMI_WEB = "emiWeb"
        const val HALF_DETAIL = "detailpopup" // 半页详情页
        const val BOTTOM_MINI_CARD = "miniCard" // 底部游戏mini卡片
        const val POPUP_MINI_CARD = "minicard" // 半页游戏mini卡片
    }
}
