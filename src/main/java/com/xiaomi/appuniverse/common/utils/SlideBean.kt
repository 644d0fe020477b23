package com.xiaomi.appuniverse.common.utils

/**
 * 滑动数据模型
 *
 * @property slideItemType 滑动类型 必填
 * @property slideDistance 滑动距离 必填
 * @property slideDuration 滑动时长 必填
 * @property slideItemNum 滑动模块内的应用数量 必填
 * @property slidePageTitle 滑动页面的title
 * @property slideItemPosition 滑动模块在页面位置
 * @property slideCardPosition 滑动模块内的应用位置
 * @property slidePhysicalPosition 滑动应用item在相对于参阅位置的相对顺序
 * @property slideCardId 滑动模块id
 * @property slideCardTitle 滑动模块Title
 * @property showType 内容加载方式
 * @property contentId 对应eAppTrack字段
 * @property packageName 包名
 */
data class SlideBean(
    val slideItemType: String, // 滑动类型 必填
    val slideDistance: Long, // 滑动距离 必填
    val slideDuration: Long, // 滑动时长 必填
    val slideItemNum: Int, // 滑动模块内的应用数量 必填
    val slidePageTitle: String? = null, // 滑动页面的title
    val slideItemPosition: String? = null, // 滑动模块在页面位置
    val slideCardPosition: String? = null, // 滑动模块内的应用位置
    val slidePhysicalPosition: String? = null, // 滑动应用item在相对于参阅位置的相对顺序
    val slideCardId: String? = null, // 滑动模块id
    val slideCardTitle: String? = null, // 滑动模块Title
    val showType: String? = null, // 内容加载方式
    var contentId: String? = null, // 对应eAppTrack字段
    var packageName: String? = null // 包名
)
