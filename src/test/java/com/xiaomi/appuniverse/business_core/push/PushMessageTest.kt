package com.xiaomi.appuniverse.business_core.push

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.xiaomi.appuniverse.StoreServerTestRunner
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.mipush.sdk.MiPushMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * A pass-through push message for an app's page, delivered as the push service does (a broadcast to
 * the app's push receiver), is shown as a notification with the message's title and text.
 */
@RunWith(StoreServerTestRunner::class)
class PushMessageTest {

    @Test
    fun passThroughPageMessageIsShownAsNotification() {
        val app = RuntimeEnvironment.getApplication()
        // The user has agreed to the terms, as the app stores it; push messages come after that.
        UserAgreement.notifyUserAgree()
        val message = MiPushMessage().apply {
            messageId = "push-1001"
            title = "Pocket Notes 4.1.2"
            description = "Checklist items can be dragged to a new order."
            passThrough = 1
            content = "{\"jsonContent\":\"{\\\"page\\\":\\\"app\\\",\\\"appId\\\":\\\"1001\\\"}\"}"
        }
        app.sendBroadcast(Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.packageName)
            .putExtra("key_message", message))

        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val end = System.currentTimeMillis() + 10_000
        while (notifications.allNotifications.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        assertEquals(1, notifications.allNotifications.size)
        val shown = shadowOf(notifications.allNotifications[0])
        assertEquals("Pocket Notes 4.1.2", shown.contentTitle.toString())
        assertEquals("Checklist items can be dragged to a new order.", shown.contentText.toString())
        val target = shadowOf(notifications.allNotifications[0].contentIntent).savedIntent
        assertEquals("com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner", target.component!!.className)
        assertEquals("1001", target.getStringExtra("appId"))
    }
}
