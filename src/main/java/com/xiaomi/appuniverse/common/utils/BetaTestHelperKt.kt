/*
 * Helpers that reconcile AppInfo's two subscribe fields, subscribeState and isSubscribed, and
 * decide between the subscribe and install buttons. When the closed-test experiment is off, reads
 * use subscribeState only, and the subscribe button depends only on isSubscribeApp. When it is on,
 * isSubscribed wins whenever it is subscribable, and refInfo's betaTestButtonState selects the
 * preferred button. Writes update each field that is currently subscribable, then cache the
 * AppInfo.
 */
@file:JvmName("BetaTestHelperKt")

package com.xiaomi.appuniverse.common.utils

import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.utils.BetaTestHelper.Companion.NODE_STATE_INSTALL_PRIORITY_STATE
import com.xiaomi.appuniverse.common.utils.BetaTestHelper.Companion.NODE_STATE_SUBSCRIBE_PRIORITY_STATE
import com.xiaomi.appuniverse.common.utils.BetaTestHelper.Companion.PREFER_INSTALL_BUTTON
import com.xiaomi.appuniverse.common.utils.BetaTestHelper.Companion.PREFER_SUBSCRIBE_BUTTON
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo

/**
 * 根据App的订阅状态以及refInfo的按钮状态获取App当前的节点状态
 */
fun getCurrentNodeState(appInfo: AppInfo?, refInfo: RefInfo?): String? {
    // The result is null for a null AppInfo, a non-subscribable isSubscribed, a null refInfo, or
    // an unknown button state.
    appInfo ?: return null

    if (!AppInfo.AppSubscribeState.isStateSubscribable(appInfo.isSubscribed)) {
        return null
    }

    return when (refInfo?.betaTestButtonState) {
        PREFER_INSTALL_BUTTON -> NODE_STATE_INSTALL_PRIORITY_STATE
        PREFER_SUBSCRIBE_BUTTON -> NODE_STATE_SUBSCRIBE_PRIORITY_STATE
        else -> null
    }
}

/**
 * 通过AppInfo的订阅字段拿到订阅状态，但是由于内测订阅优化实验的存在，需要处理两个字段冲突的问题
 */
fun AppInfo.getSubscribeStateWithBetaTest(): Int {
    val closedTestExperiment = ExperimentManager.getCloseTestSubscribe()
    if (closedTestExperiment != "true") {
        return subscribeState
    }

    // For example, with the experiment on and isSubscribed subscribable, isSubscribed is returned
    // even if subscribeState differs.
    return if (AppInfo.AppSubscribeState.isStateSubscribable(isSubscribed)) {
        // isSubscribed可订阅时优先取该字段
        isSubscribed
    } else {
        subscribeState
    }
}

/**
 * 设置AppInfo的订阅状态，由于内测订阅优化实验的存在，两个字段都需要设置。
 */
fun AppInfo.setSubscribeStateWithBetaTest(newSubscribeState: AppInfo.AppSubscribeState) {
    // Each field is overwritten only while it holds a subscribable state; a field in any other
    // state keeps its value, so the two can differ afterwards.
    if (AppInfo.AppSubscribeState.isStateSubscribable(subscribeState)) {
        subscribeState = newSubscribeState.state
    }

    if (AppInfo.AppSubscribeState.isStateSubscribable(isSubscribed)) {
        isSubscribed = newSubscribeState.state
    }
    AppInfo.cacheOrUpdate(this)
}

/**
 * 利用AppInfo的各种判断,以及实验,和refInfo的按钮状态来判断是否使用订阅按钮
 */
fun shouldUseSubscribeButton(appInfo: AppInfo? = null, refInfo: RefInfo? = null): Boolean {
    appInfo ?: return false
    // Apps flagged as subscribe apps get the subscribe button before the experiment is even
    // checked.
    if (appInfo.isSubscribeApp) {
        return true
    }

    val closeTestExperiment = ExperimentManager.getCloseTestSubscribe()
    if (closeTestExperiment != "true") {
        return false
    }

    // A null refInfo counts as not preferring the subscribe button.
    if (refInfo?.betaTestButtonState != PREFER_SUBSCRIBE_BUTTON) {
        return false
    }

    if (!AppInfo.AppSubscribeState.isStateSubscribable(appInfo.getSubscribeStateWithBetaTest())) {
        return false
    }

    return true
}

/**
 * The same rule for callers that hold the AppInfo as the receiver.
 */
@JvmName("shouldUseSubscribeButtonFor")
fun AppInfo?.shouldUseSubscribeButton(refInfo: RefInfo? = null): Boolean = shouldUseSubscribeButton(this, refInfo)
