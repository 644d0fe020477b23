/*
 * Handles taps from the game notifications. Each of the three actions reads packageName and appId
 * from the intent and returns early if either is missing or empty. Otherwise it opens a screen and
 * reports a click through trackGameFloatPush. The plain and subscribe actions open the app detail
 * page. A subscribe button tap also marks the package for auto-subscription, collapses the status
 * bar and cancels the notification by its tag. The activation action launches the installed app,
 * or falls back to the detail page when the app has no launch intent.
 */
package com.xiaomi.appuniverse.business_core.push.mi_push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.xiaomi.appuniverse.business_core.subscribe.NotificationAutoSubscribeUtils
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.service.AppActiveStatService
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner
import com.xiaomi.appuniverse.util.ActivityUtil
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.NotificationUtils
import com.xiaomi.appuniverse.util.ThreadUtils

class PushGameFloatingNotificationReceiver : BroadcastReceiver() {

	companion object {
		const val ACTION_CLICK_JUMP_DETAIL = "com.xiaomi.appuniverse.action.CLICK_JUMP_DETAIL_NOTIFICATION"
		// 订阅通知先跳详情页
		const val ACTION_CLICK_JUMP_DETAIL_SUBSCRIBE = "com.xiaomi.appuniverse.action.CLICK_JUMP_DETAIL_SUBSCRIBE_NOTIFICATION"
		const val ACTION_CLICK_ACTIVATION_OR_DETAIL = "com.xiaomi.appuniverse.action.CLICK_ACTIVATION_OR_DETAIL_NOTIFICATION"

		private const val TAG = "PushGameFloatingNotificationReceiver"
	}

	/**
	 * pageRef is passed on only when non-empty. FLAG_ACTIVITY_NEW_TASK is needed because the
	 * context may be a receiver context rather than an activity.
	 */
	private fun jumpDetailPage(context: Context, appId: String?, packageName: String?, pageRef: String?) {
		val appDetailIntent: Intent = AppDetailActivityInner.getAppDetailIntent(context)
		appDetailIntent.putExtra("packageName", packageName)
		appDetailIntent.putExtra("appId", appId)
		if (!pageRef.isNullOrEmpty()) {
			appDetailIntent.putExtra("pageRef", pageRef)
		}
		appDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		ActivityUtil.tryStartActivityWithCurrActivity(appDetailIntent)
	}

	private fun startActivationOrDetailActivity(context: Context, intent: Intent) {
		val packageName: String? = intent.getStringExtra("packageName")
		val appId = intent.getStringExtra("appId")
		if (packageName.isNullOrEmpty() || appId.isNullOrEmpty()) {
			return
		}
		// The launch-intent lookup, the start and the tracking run in an async task instead of
		// directly inside onReceive.
		ThreadUtils.runInAsyncTask({
			val launchIntent = LocalAppManager.getManager().getLaunchIntent(packageName)
			val buttonWord = intent.getStringExtra("buttonWord")
			val pageRef = intent.getStringExtra("ref")
			// The item name appends _1 to the ref. For example, ref "push" gives "push_1", and a
			// null ref gives "null_1".
			val itemName = "${pageRef}_1"
			if (launchIntent != null) {
				try {
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					// The launch is recorded before the app starts. If startActivity throws, the
					// error is logged and the click is still tracked below.
					AppActiveStatService.recordAppLaunch(packageName, RefInfo(pageRef, -1))
					context.startActivity(launchIntent)
				} catch (e: Exception) {
					Log.e(TAG, e.message, e)
				}
			} else {
				jumpDetailPage(context, appId, packageName, pageRef)
			}
			PushGameFloatingNotificationProcessor.trackGameFloatPush("click", appId, packageName, buttonWord, pageRef, itemName)
		})
	}

	private fun startDetailActivity(context: Context, intent: Intent) {
		val packageName: String? = intent.getStringExtra("packageName")
		val appId: String? = intent.getStringExtra("appId")
		val pageRef: String? = intent.getStringExtra("pageRef")
		if (packageName.isNullOrEmpty() || appId.isNullOrEmpty()) {
			return
		}

		jumpDetailPage(context, appId, packageName, pageRef)
		val buttonWord = intent.getStringExtra("buttonWord")
		PushGameFloatingNotificationProcessor.trackGameFloatPush("click", appId, packageName, buttonWord, pageRef)
	}

	private fun startDetailActivityAndSubscribe(context: Context, intent: Intent) {
		val packageName: String? = intent.getStringExtra("packageName")
		val appId: String? = intent.getStringExtra("appId")
		val pageRef: String? = intent.getStringExtra("pageRef")
		// Button intents set this extra to true, while body taps default to false, so only the
		// button triggers auto-subscribe and cancellation.
		val isButtonIntent: Boolean? = intent.getBooleanExtra("notification_button_click", false)
		if (packageName.isNullOrEmpty() || appId.isNullOrEmpty()) {
			return
		}
		if (isButtonIntent == true) {
			NotificationAutoSubscribeUtils.setAutoSubscribePackageAfterDetail(packageName)
			Client.collapseStatusBar(context)
			// Uses the tag that the processor set from the message title.
			NotificationUtils.cancelNotification(intent.getStringExtra("notification_tag"))
		}

		jumpDetailPage(context, appId, packageName, pageRef)
		val buttonWord = intent.getStringExtra("buttonWord")
		PushGameFloatingNotificationProcessor.trackGameFloatPush("click", appId, packageName, buttonWord, pageRef)
	}

	override fun onReceive(context: Context?, intent: Intent?) {
		// A null context or intent ends the call; actions not listed in the when have no effect.
		if (context == null || intent == null) {
			return
		}
		when (intent.action) {
			ACTION_CLICK_ACTIVATION_OR_DETAIL -> {
				startActivationOrDetailActivity(context, intent)
			}

			ACTION_CLICK_JUMP_DETAIL -> {
				startDetailActivity(context, intent)
			}

			ACTION_CLICK_JUMP_DETAIL_SUBSCRIBE -> {
				startDetailActivityAndSubscribe(context, intent)
			}
		}
	}
}
