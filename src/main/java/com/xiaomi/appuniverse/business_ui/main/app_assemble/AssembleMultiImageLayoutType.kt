/*
 * Image layouts: validImageCount is the number of pictures a layout needs; typeName is matched
 * against style strings and returned as the layout name.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble

internal enum class AssembleMultiImageLayoutType(
    val validImageCount: Int,
    var typeName: String
) {
    NONE_IMAGE( 0,"none"), // 没有图片
    ONE_IMAGE_HORIZONTAL( 1,"one_horizontal"), // 横向长图
    ONE_IMAGE_VERTICAL( 1,"one_vertical"), // 常规长图
    TWO_IMAGE( 2,"two_card"), // 双图布局
    THREE_IMAGE( 3,"three_big_card"), // 三图布局
    SIX_IMAGE( 6,"six_card"); // 六图布局

}
