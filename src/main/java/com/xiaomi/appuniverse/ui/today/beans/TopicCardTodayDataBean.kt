/*
 * Holds the fields of a topic card entry and passes 4102 to TodayDataBean.
 */
package com.xiaomi.appuniverse.ui.today.beans

data class TopicCardTodayDataBean(
    var isAppType: Boolean = false,
    var imageUrl: String? = "",
    var width: Int = 0,
    var viewUrl: String? = "",
    var position: Int = 0,
    var title: String? = "",
    var height: Int = 0
): TodayDataBean(4102)
