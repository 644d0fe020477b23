/*
 * Holds a native in-tab fragment's request settings (ref, api, params) and UI config, plus
 * optional tab tag and URL.
 */
package com.xiaomi.appuniverse.business_ui.base

import com.xiaomi.appuniverse.ui.BaseFragment

class NativeInTabFragmentInfo(
    var ref: String,
    var api: String,
    var requestParams: Map<String, Any>?,
    var uiConfig: NativeFeedFragment.UIConfig
) {
    var tabTag: String? = null
    var tabUrl: String? = null
    /**
     * Fragment class to create for the tab, NativeInTabFragment unless reassigned.
     */
    var defaultInTabFragmentClass: Class<out BaseFragment> = NativeInTabFragment::class.java
}
