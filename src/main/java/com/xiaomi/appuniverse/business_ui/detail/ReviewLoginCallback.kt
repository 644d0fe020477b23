/*
 * Default login callback for review screens, where implementers supply only the native fragment
 * context. Both outcomes are ignored once the hosting activity is gone or finishing.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.widget.Toast
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.xmsf.account.LoginManager

interface ReviewLoginCallback : LoginManager.LoginCallback {
    fun getReviewNativeContext(): INativeFragmentContext<BaseFragment>

    /**
     * Posts a refresh DetailCommentEvent with id 0 and the page's appId transmit param, so
     * subscribers can refresh after login.
     */
    override fun onLoginSucceed(userId: String?, serviceToken: String?, security: String?) {
        if (isActivityFinishing()) {
            return
        }
        EventBusWrapper.post(
            AppReviewsFragmentHelper.DetailCommentEvent(
                "refresh",
                0L,
                getReviewNativeContext().pageRefInfo.getTransmitParam("appId")
            )
        )
    }

    override fun onLoginFailed(error: Int) {
        if (isActivityFinishing()) {
            return
        }
        // 5: account not activated
        if (error == 5) {
            MarketApp.showToast(AppGlobals.getString(R.string.account_not_activated), Toast.LENGTH_SHORT)
        }
    }
    /**
     * A null context counts as finishing, so a callback that arrives without a context does
     * nothing.
     */
    private fun isActivityFinishing():Boolean {
        val activity = getReviewNativeContext().uiContext.context()
        return activity == null || activity.isFinishing
    }
}
