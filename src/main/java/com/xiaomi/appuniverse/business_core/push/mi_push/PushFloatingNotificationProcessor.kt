/*
 * Shows a floating notification that opens CommonWebActivity with every push extra copied into the
 * launch intent. It does this only when the default channel is enabled and the device is
 * connected; otherwise the message is dropped without notice.
 */
package com.xiaomi.appuniverse.business_core.push.mi_push

import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.push.mi_push.base.PushMessageProcessor
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.ui.CommonWebActivity
import com.xiaomi.appuniverse.util.NotificationUtils

class PushFloatingNotificationProcessor : PushMessageProcessor() {

	override fun processMessage() {
		val context = AppGlobals.getContext()
		if (NotificationUtils.isNotificationEnabled(NotificationUtils.DEFAULT_CHANNEL_ID) && ConnectivityManagerCompat.isConnected()) {
			val starter = Intent(AppGlobals.getContext(), CommonWebActivity::class.java)
			for (entry in extras.entries) {
				starter.putExtra(entry.key, entry.value)
			}
			// The large icon is always the app's own icon resource, never an image from the
			// message.
			val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.icon)
			// The request code is fixed at 1 and FLAG_UPDATE_CURRENT is set, so a later message
			// replaces the extras of an earlier pending intent.
			NotificationUtils.newBuilder()
				.setPendingIntent(PendingIntent.getActivity(AppGlobals.getContext(), 1, starter, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
				.setTitle(msg.title).setBody(msg.description).setFloat(true).setLargeIcon(bitmap).show()
		}
	}
}
