package com.xiaomi.appuniverse.business_ui.today

/**
 * 今日焦点详情 entered from a topic's app list: it shows several apps, so no single app card
 * floats at the bottom.
 */
class NativeTodayDetailListTransitionFragment : NativeTodayDetailImageTransitionFragment() {

    override fun supportFloatAppInfo(): Boolean = false
}
