package com.xiaomi.appuniverse.ui.guide

/**
 * 首页引导的相关信息
 */
object HomeGuideInfo {
    /*
     * 首页引导页是否已经展示
     */
    var isHomeGuidePageShow = false
}
