/*
 * Holds one component's display options as nullable, mutable flags and sizes, mostly defaulting to
 * false. It also derives card-size checks from the numeric cardSize code.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * Every field has a default, so an instance can be built with no arguments. Fields that default to
 * null, such as showVideo or showSecondTitle, can hold a state distinct from false.
 */
data class ComponentUiConfig(
    var showTitle: Boolean? = false,
    var showHasMore: Boolean? = false,
    var verticalBanner: Boolean? = false,
    var bgColorStyle: Int? = 0,
    var cutHeight: Int? = null,
    var showDesc: Boolean? = false,
    var showTag: Boolean? = false,
    var showDldCnt: Boolean? = false,
    var showSubscribeCnt: Boolean? = false,
    var showSubscribeTime: Boolean? = false,
    var showApkSize: Boolean? = false,
    var showCommentScore: Boolean? = false,
    var showDldBtn: Boolean? = false,
    var bigIcon: Boolean? = false,
    var showRankingList: Boolean? = false,
    var isCeiling: Boolean? = false,
    var cardSize: Int? = null,  // 卡片尺寸类型：0 小，1 中，2 大，3 超小，4 极小
    var matrixSize: List<Int>? = null, // 卡片矩阵尺寸
    var widthPercent: Float? = null, // 宽度百分比
    var aspectRatio: Float? = null, // 宽高比
    var row: Int? = null,   // 行数

    var rId: Long? = null,
    var showMainTitle: Boolean? = false, // 控制主标题显隐
    var showSubTitle: Boolean? = false, // 控制副标题显隐
    var useNewTagStyle: Boolean? = false, // 是否使用新标签样式
    var showFirstLevelTag: Boolean? = false, // 一级标签
    var showSecondLevelTag: Boolean? = false, // 二级标签
    var downloadBtnPosition: String? = null, // 下载按钮位置：DOWNLOAD_BTN_RIGHT 或 DOWNLOAD_BTN_BOTTOM
    var showDigitalAngleMark: Boolean? = false, // 显示数字角标
    var showSecondTitle: Boolean? = null, // 显示子标题
    var labelTitleTextSize: Float? = null,
    var styleType: Int? = 0,
    var showVideo: Boolean? = null, // 播放预览视频
    var isDescShowAbove: Boolean? = false, // 控制简介是否在标题上面显示
    var isTextMarkRed: Boolean? = false, // 文字贴标的背景是否为红色
    var showActivityInfo: Boolean? = false, // 显示活动文本
    var recContentType: Int? = null, // 本组件下发的内容类型
    var newRankStyle: Boolean? = false, // 是否使用新的榜单样式
) {
    // Each size getter compares cardSize on every read, so changing the var updates them all. At
    // most one is true, and a null or a value outside 0..4 makes all five false.
    val isBig: Boolean
        get() = cardSize == 2
    val isMedium: Boolean
        get() = cardSize == 1
    val isSmall: Boolean
        get() = cardSize == 0
    val isXSmall: Boolean
        get() = cardSize == 3
    val isXXSmall: Boolean
        get() = cardSize == 4

    // These are the expected downloadBtnPosition values, but that field is a plain String, so
    // other values are not rejected here.
    companion object {
        const val DOWNLOAD_BTN_RIGHT = "right"
        const val DOWNLOAD_BTN_BOTTOM = "bottom"
    }
}
