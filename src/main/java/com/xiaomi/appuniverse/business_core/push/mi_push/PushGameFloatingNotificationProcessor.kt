/*
 * Builds a game notification for a push message that points to an app page. processMessage
 * requires enabled notifications, a title, jumpPage "app", and non-empty packageName and appId. It
 * then loads the app icon through Glide. loadNotification runs from the load callback and gets a
 * null bitmap when there is no URL or the load fails. Taps on the notification go as broadcasts to
 * PushGameFloatingNotificationReceiver. trackGameFloatPush records the receive event here and the
 * click events in the receiver.
 */
package com.xiaomi.appuniverse.business_core.push.mi_push

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.business_core.push.mi_push.base.PushMessageProcessor
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.NotificationUtils
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.TextUtils

class PushGameFloatingNotificationProcessor : PushMessageProcessor() {

	companion object {
		private const val GAME_FLOATING_PUSH_ITEM_NAME = "game_top_toast"

		/**
		 * Icon target size is 62dp converted to pixels, computed once when the companion is
		 * initialized.
		 */
		private val NOTIFICATION_WIDTH_DP: Int = 62F.dp2Px()

		/**
		 * Used by this processor and by the receiver. itemName defaults to the game toast name.
		 * Only the "receive" event adds the update-notification and system-notification statuses.
		 */
		@JvmStatic
		fun trackGameFloatPush(
			eventName: String, appId: String, packageName: String, buttonWord: String?, ref: String?,
			itemName: String = GAME_FLOATING_PUSH_ITEM_NAME,
		) {
			val trackProperties = HashMap<String, Any?>()
			trackProperties["item_type"] = "push"
			trackProperties["item_name"] = itemName
			trackProperties["item_id"] = appId
			trackProperties["ref"] = ref
			trackProperties["package_name"] = packageName
			trackProperties["button_word"] = buttonWord
			if (eventName == "receive") {
				trackProperties["market_update_notification_status"] = SettingsUtils.shouldNotifyUpdate()
				trackProperties["system_push_notification_status"] = NotificationUtils.isNotificationEnabled(NotificationUtils.DEFAULT_CHANNEL_ID)
			}
			OneTrackAnalyticUtils.trackEvent(eventName, trackProperties)
		}
	}

	/**
	 * setPackage restricts delivery to receivers inside this app. notification_button_click tells
	 * a button tap apart from a tap on the notification body.
	 */
	private fun getBroadcastIntent(
		action: String, packageName: String, appId: String, buttonWord: String?,
		pageRef: String, notificationTag: String?, isButtonIntent: Boolean = false,
	): Intent {
		val broadcastIntent = Intent(action).apply {
			setPackage(AppGlobals.getPkgName())
			putExtra("packageName", packageName)
			putExtra("appId", appId)
			putExtra("buttonWord", buttonWord)
			putExtra("pageRef", pageRef)
			putExtra("notification_tag", notificationTag)
			putExtra("notification_button_click", isButtonIntent)
		}
		return broadcastIntent
	}

	private fun loadAppBitmap(url: String?, onLoaded: (bitmap: Bitmap?) -> Unit) {
		// A null or empty URL skips loading but still calls onLoaded, so the notification is shown
		// without an icon.
		if (url.isNullOrEmpty()) {
			onLoaded(null)
			return
		}
		val rowImageWidth = NOTIFICATION_WIDTH_DP
		// The bitmap is requested at NOTIFICATION_WIDTH_DP for both width and height.
		GlideUtil.load(AppGlobals.getContext(), url, object : CustomTarget<Bitmap>(rowImageWidth, rowImageWidth) {
			override fun onLoadFailed(errorDrawable: Drawable?) {
				onLoaded(null)
			}

			override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
				onLoaded(resource)
			}

			override fun onLoadCleared(placeholder: Drawable?) {
			}
		})
	}

	private fun loadNotification(appBitmap: Bitmap?, appId: String, packageName: String) {
		val buttonWord: String? = extras["buttonWord"]
		val isFloatNotification = TextUtils.isTrue(extras["useFloatNotification"])
		val useKeyguardNotification: Boolean = TextUtils.isTrue(extras["useKeyguardNotification"])
		val jumpPageAction: String? = extras["jumpPageAction"]
		// pageRef falls back to "push" when the extra is missing or empty.
		val pageRef = extras["pageRef"].takeIf { !it.isNullOrEmpty() } ?: "push"
		// The title doubles as the notification tag, which the receiver uses to cancel this
		// notification after a subscribe button tap.
		val notificationTag: String = msg.title
		// When jumpPageAction is "subscribe", the subscribe action is used, a separate button
		// intent is built, and button_word is tracked as "can_subscribe" instead of the sent text.
		val canSubscribe = jumpPageAction == "subscribe"
		val action = if (canSubscribe) PushGameFloatingNotificationReceiver.ACTION_CLICK_JUMP_DETAIL_SUBSCRIBE else PushGameFloatingNotificationReceiver.ACTION_CLICK_JUMP_DETAIL
		val buttonWordTrack: String? = if (canSubscribe) "can_subscribe" else buttonWord
		val broadcastIntent = getBroadcastIntent(action, packageName, appId, buttonWordTrack, pageRef, notificationTag)
		val buttonBroadcastIntent = if (canSubscribe) getBroadcastIntent(action, packageName, appId, buttonWordTrack, pageRef, notificationTag, true) else null
		// Only the body intent carries pushMsgId; the button intent is built separately and does
		// not get it.
		broadcastIntent.putExtra("pushMsgId", msg.messageId)
		val remoteViews = NotificationUtils.getActiveRemoteView(msg.title, msg.description, buttonWord, buttonBroadcastIntent, true, appBitmap)
		// 这里对外展示的通知
		val builder = NotificationUtils.newBuilder()
			.setTitle(msg.title)
			.setBody(msg.description)
			.setNotificationTag(notificationTag)
			.setFloat(isFloatNotification)
			.setOnKeyguard(useKeyguardNotification)
			.setContent(remoteViews)
			.setBroadcastIntent(broadcastIntent)
		// The button action is added only in subscribe mode, because buttonBroadcastIntent is null
		// in every other case.
		buttonBroadcastIntent?.let {
			builder.addShowButtonAction(buttonWord, it, 2, true)
		}
		builder.show()
		trackGameFloatPush("receive", appId, packageName, buttonWordTrack, pageRef)
	}

	override fun processMessage() {
		if (!NotificationUtils.isNotificationEnabled(NotificationUtils.DEFAULT_CHANNEL_ID)) {
			return
		}
		// A title is required because it becomes the notification tag and the notification title.
		if (extras == null || msg == null || msg.title.isNullOrEmpty()) {
			return
		}
		if (extras["jumpPage"] != "app") {
			return
		}
		val packageName: String? = extras["packageName"]
		val appId: String? = extras["appId"]
		if (packageName.isNullOrEmpty() || appId.isNullOrEmpty()) {
			return
		}
		// loadNotification runs inside the Glide callback, so it can run after processMessage has
		// already returned.
		loadAppBitmap(extras["appIconUrl"]) {
			loadNotification(it, appId, packageName)
		}
	}
}
