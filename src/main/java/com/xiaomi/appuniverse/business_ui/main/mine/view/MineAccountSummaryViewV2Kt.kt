/*
 * Runs an action only when LoginManager reports a login state of 1; otherwise it starts a login
 * without a callback.
 */
@file:JvmName("MineAccountSummaryViewV2Kt")

package com.xiaomi.appuniverse.business_ui.main.mine.view

import android.app.Activity
import com.xiaomi.xmsf.account.LoginManager

fun LoginManager.checkLoginAction(
  activity: Activity,
  loginAction: () -> Unit
) {
  if (hasLogin() != 1) {
    loginWithWeakCallback(activity, null)
  } else {
    loginAction()
  }
}
