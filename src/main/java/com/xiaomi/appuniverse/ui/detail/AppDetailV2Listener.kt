/*
 * Lets a detail screen show a full V2 detail or a preliminary view.
 */
package com.xiaomi.appuniverse.ui.detail

import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetail

interface AppDetailV2Listener {
    fun showAppDetailV2(appDetail: AppDetail?, preFragment: AppDetailPreFragmentV2?)
    fun showPreAppDetailV2()
}
