/*
 * Shows the resolved activity intent as a notification instead of opening it at once. The intent
 * gets the push message id. While network access is not allowed, it is wrapped inside an intent
 * for the user agreement screen. Push extras decide whether the notification floats and whether it
 * shows on the lock screen.
 */
package com.xiaomi.appuniverse.business_core.push.mi_push;

import android.app.Application;
import android.content.Intent;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.ui.UserAgreementActivity;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UserAgreement;

public class PushActivityPassThroughProcessor extends PushActivityProcessor {

    private void showNotification(Intent intent) {
        // The id is set before any wrapping, so it stays on the original target intent even when
        // that intent is nested as "targetIntent".
        intent.putExtra("pushMsgId", msg.getMessageId());

        Application context = AppGlobals.getContext();

        // Route through the user agreement screen until network access is allowed
        if (!UserAgreement.allowConnectNetwork()) {
            Intent tempIntent = new Intent(context, UserAgreementActivity.class);
            tempIntent.putExtra("targetIntent", intent);
            tempIntent.putExtra("marketTag", MarketApp.RANDOM_SINGLE_UUID);
            tempIntent.putExtra("service", 0);
            intent = tempIntent;
        }

        // Both flags are read as strings from the push extras and parsed by TextUtils.isTrue.
        boolean useFloatNotification = TextUtils.isTrue(extras.get("useFloatNotification"));
        boolean useKeyguardNotification = TextUtils.isTrue(extras.get("useKeyguardNotification"));

        // The message title is used both as the visible title and as the notification tag.
        NotificationUtils.newBuilder()
                .setIntent(intent)
                .setTitle(msg.getTitle())
                .setBody(msg.getDescription())
                .setNotificationTag(msg.getTitle())
                .setUseSound(true)
                .setFloat(useFloatNotification)
                .setOnKeyguard(useKeyguardNotification)
                .show();
    }

    @Override
    protected void processIntent(Intent intent) {
        showNotification(intent);
    }
}
