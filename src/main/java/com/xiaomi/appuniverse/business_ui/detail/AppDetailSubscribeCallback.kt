/*
 * Turns subscribe and unsubscribe results into updates on the detail fragment. Unsubscribe
 * outcomes are passed to the current web view as appUnsubscribeChange(0), (1) or (2), with a toast
 * on failure. Unsubscribe success returns to the detail tab at the top, while subscribe success
 * moves to the recommend tab and float state. Both success paths skip the tab change until
 * hasLoadSuccess is true. Subscribe errors only re-enable the action containers.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.text.TextUtils
import android.widget.Toast
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.common.component.downloadbutton.SubscribeCallback
import com.xiaomi.appuniverse.common.utils.unsubscribeFailText
import com.xiaomi.appuniverse.common.utils.unsubscribeNotSupportText

class AppDetailSubscribeCallback(
        private val fragment: AppDetailFragmentV3
) : SubscribeCallback {
    override fun handleUnsubscribeSuccess() {
        fragment.onUnsubscribeSuccess()
        fragment.currentWebView?.loadUrl("javascript:appUnsubscribeChange(0)")
        // The fragment and web view are told before this check, so they learn of the success even
        // when the page has not loaded.
        if (!fragment.hasLoadSuccess) {
            return
        }
        fragment.handleSelectedSubTag(DetailTabType.NATIVE_DETAIL_TAB.tag)
        fragment.headerView.handleChildVisibility(true)
        fragment.smoothScrollTo(0, fragment.smoothScrollDuration)
        fragment.detailSubFragmentScrollToTop()
    }

    override fun handleUnsubscribeError(code: Int) {
        fragment.onUnsubscribeFail()
        // Code 2 sends 2 with the unsubscribeNotSupportText toast; every other code sends 1 with
        // unsubscribeFailText. Both texts take isFollowTextType, which is null when appInfo is
        // absent.
        if (code == 2) {
            fragment.currentWebView?.loadUrl("javascript:appUnsubscribeChange(2)")
            MarketApp.showToast(unsubscribeNotSupportText(fragment.appDetail.appInfo?.isFollowTextType), Toast.LENGTH_SHORT)
        } else {
            fragment.currentWebView?.loadUrl("javascript:appUnsubscribeChange(1)")
            MarketApp.showToast(unsubscribeFailText(fragment.appDetail.appInfo?.isFollowTextType), Toast.LENGTH_SHORT)
        }
    }

    override fun handleSubScribeSuccess() {
        if (!fragment.hasLoadSuccess) {
            return
        }
        fragment.handleSelectedSubTag(DetailTabType.NATIVE_RECOMMEND_TAB.tag)
        fragment.headerView.handleChildVisibility(false)
        // The float scroll waits 200 ms after the tab switch.
        fragment.scrollView.postDelayed({
            fragment.smoothScrollToFloatState(fragment.smoothScrollDuration)
        }, 200)
    }

    override fun handleSubScribeError(code: Int) {
        // The main action container is re-enabled for every error code. The top bar's container is
        // re-enabled only for layoutType topMultiButton, and TextUtils.equals also accepts a null
        // layoutType.
        fragment.actionContainer.isEnabled = true
        if (TextUtils.equals(fragment.appDetail.layoutType, "topMultiButton")) {
            fragment.topBar?.actionContainer?.isEnabled = true
        }
    }
}
