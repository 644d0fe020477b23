/*
 * Runs one splash ad request at a time when a detail page opens, and maps its state messages to
 * the caller's callbacks. tryToRequestSplashAd keeps weak references to the callbacks, marks the
 * request active and registers on the event bus before it calls SplashManager.
 * handleAdStateChanged runs on the main thread and triggers the click or dismiss callback.
 * Timeout, errors and dismissal end the request and unregister.
 */
package com.xiaomi.appuniverse.ui.splash

import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 负责进入详情页时开屏广告的请求、回调处理.
 */
object DetailSplashAdManager {
    private const val TAG = "DirectDetailSplashAdManager"

    private var isRequesting = false
    /**
     * Cleared after the dismiss task runs or after an ad click, so dismiss fires at most once per
     * request; onRequestEnd sets it back to true.
     */
    private var needExecuteDismissTask = true
    /**
     * These are weak references, so if the caller drops its callback, get() returns null and
     * nothing runs.
     */
    private var adClickedTask: WeakReference<Runnable>? = null
    private var dismissTask: WeakReference<Runnable>? = null

    /**
     * Refused while a request is active or when launched by the system ad package. It is also
     * refused unless the detail bean's showOpenScreenAd is true, and a null bean counts as false.
     */
    @JvmStatic
    fun canRequestSplashAd(env: Env): Boolean = !isRequesting && !isOpenFromMsa(env) && isRequestApprovedByServer(env)

    private fun executeDismissTask() {
        if (!isRequesting) {
            return
        }
        if (!needExecuteDismissTask) {
            return
        }
        dismissTask?.get()?.run()
        dismissTask = null
        needExecuteDismissTask = false
    }

    private fun handleAdClicked() {
        adClickedTask?.get()?.run()
        adClickedTask = null
        // A click blocks the dismiss callback for the rest of this request.
        needExecuteDismissTask = false
    }

    private fun handleDismiss() {
        executeDismissTask()
        onRequestEnd()
    }

    private fun isOpenFromMsa(env: Env): Boolean = "com.miui.systemAdSolution" == env.callingPackage

    private fun isRequestApprovedByServer(env: Env): Boolean {
        val isApproved = env.appDetailV3?.showOpenScreenAd ?: false
        Log.i(TAG, "request approved by server? $isApproved")
        return isApproved
    }

    @JvmStatic
    fun isRequesting(): Boolean = isRequesting

    private fun onRequestEnd() {
        if (!isRequesting) {
            return
        }
        Log.i(TAG, "request end")
        isRequesting = false
        needExecuteDismissTask = true
        EventBusWrapper.unregister(this)
    }

    private fun onRequestStart() {
        if (isRequesting) {
            return
        }
        Log.i(TAG, "request start")
        isRequesting = true
        EventBusWrapper.register(this)
    }

    @JvmStatic
    fun tryToRequestSplashAd(activity: BaseActivity, onAdClicked: Runnable?, onDismissed: Runnable?) {
        if (isRequesting) return // 是否正在请求广告.

        if (onAdClicked != null)
            adClickedTask = WeakReference(onAdClicked)
        if (onDismissed != null)
            dismissTask = WeakReference(onDismissed)

        onRequestStart()
        SplashManager.getInstance().tryAdSplash(activity, activity.pageRef)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleAdStateChanged(msg: SplashAdMsg) {
        Log.i(TAG, "splash ad state changed, state: ${msg.state}")
        when (msg.state) {
            SplashAdState.AD_LOADED -> {
                // The dismiss callback runs as soon as the ad loads, yet the request stays open
                // until dismissal or failure.
                executeDismissTask()
            }
            SplashAdState.AD_CLICK -> {
                handleAdClicked()
            }
            SplashAdState.AD_TIMEOUT, SplashAdState.AD_ERROR, SplashAdState.AD_SHOW_ERROR -> {
                handleDismiss()
            }
            SplashAdState.AD_DISMISSED -> {
                handleDismiss()
            }
            else -> {
                // Do nothing.
            }
        }
    }

    data class Env(val appDetailV3: AppDetailV3?, val callingPackage: String)
}
