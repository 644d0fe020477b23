/*
 * Lists the integer codes for detail-page UI options, with each constant holding its code in
 * configValue; 4 is unused.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

/**
 * 详情页UI的配置项（整数）
 **/
enum class V2DetailUiConfig(val configValue: Int) {
    SELECT_RECOMMEND_TAB(1),
    SIMPLE_DETAIL_TAB(2),
    SHOW_PERMISSION_DIALOG(3),
    CHECK_ACCOUNT_PASSWORD(5),
    SHOW_SLIDER_VERIFICATION(6),
    SHOW_GRAPHIC_VERIFICATION(7),
    SHOW_WORD_ORDER_VERIFICATION(8),
}
