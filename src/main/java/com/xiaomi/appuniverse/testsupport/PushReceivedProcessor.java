/*
 * Injects a test push into the push pipeline. With cmd "push" it builds a MiPushMessage whose
 * content is the intent's extras as JSON. A pass-through message goes straight to
 * PushMessageProcessor. Any other message is shown as a notification, and tapping it starts
 * DebugService with cmd "push_received" and the message attached. Under any other cmd the message
 * is taken from the EXTRA_MESSAGE extra and processed.
 */
package com.xiaomi.appuniverse.testsupport;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.push.mi_push.base.PushMessageProcessor;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class PushReceivedProcessor extends Processor {
    public static final String EXTRA_PUSH_TITLE = "push_title";
    public static final String EXTRA_PUSH_BODY = "push_body";
    public static final String EXTRA_PASS_THROUGH = "pass_through";
    public static final String EXTRA_MESSAGE = "message1";
    private static final String TAG = "PushReceivedProcessor";
    /**
     * Keys used for display or command routing. They are kept out of the JSON content so that only
     * the payload extras reach the message.
     */
    private static final Set<String> sIgnoreExtraParams = new HashSet<>(); //处理push message时需要忽略的额外参数

    static {
        sIgnoreExtraParams.add(EXTRA_PUSH_BODY);
        sIgnoreExtraParams.add(EXTRA_PUSH_TITLE);
        sIgnoreExtraParams.add(EXTRA_PASS_THROUGH);
        sIgnoreExtraParams.add("cmd");
        sIgnoreExtraParams.add("encrypted_time_stamp");
    }

    private void handlePushReceived(MiPushMessage miPushMessage) {
        PushMessageProcessor.getProcessor(miPushMessage)
                .processMessage();
    }

    @Override
    void process(Intent intent) {
        if (TextUtils.equals(getCmd(), "push")) {
            MiPushMessage miPushMessage = new MiPushMessage();
            miPushMessage.setMessageId("id_push_test");
            // pass_through defaults to false, which gives 0 and takes the notification path.
            miPushMessage.setPassThrough(intent.getBooleanExtra(EXTRA_PASS_THROUGH, false) ? 1 : 0);
            try {
                JSONObject jsonContent = new JSONObject();
                Bundle bundle = intent.getExtras();
                // Each remaining extra is copied under its own key. If the intent has no extras,
                // getExtras returns null; the resulting exception is caught below, and the message
                // is still dispatched without content.
                for (String key : bundle.keySet()) {
                    if (sIgnoreExtraParams.contains(key)) continue;

                    Object value = bundle.get(key);
                    jsonContent.put(key, value);
                }
                JSONObject jsonObject = new JSONObject();
                // The payload is nested under "jsonContent", so extras {a=1} become
                // {"jsonContent":{"a":1}}.
                jsonObject.put("jsonContent", jsonContent);
                miPushMessage.setContent(jsonObject.toString());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                e.printStackTrace();
            }
            if (miPushMessage.getPassThrough() == 1) {
                handlePushReceived(miPushMessage);
            } else {
                Intent service = new Intent(AppGlobals.getContext(), DebugService.class);
                service.setPackage(AppGlobals.getPkgName());
                service.putExtra("cmd", "push_received");
                service.putExtra(EXTRA_MESSAGE, miPushMessage);
                String pushTitle = intent.getStringExtra(EXTRA_PUSH_TITLE);
                String pushBody = intent.getStringExtra(EXTRA_PUSH_BODY);
                // FLAG_ONE_SHOT lets this intent be sent only once. Android 12 and later require
                // an explicit mutability flag.
                PendingIntent pendingIntent = PendingIntent.getService(AppGlobals.getContext(), 0, service, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
                NotificationUtils.newBuilder()
                        .setPendingIntent(pendingIntent)
                        .setTitle(pushTitle)
                        .setBody(pushBody)
                        .show();
            }
        } else {
            // The cast expects EXTRA_MESSAGE to hold a MiPushMessage, like the one put on the
            // notification's service intent above.
            handlePushReceived((MiPushMessage) intent.getSerializableExtra(EXTRA_MESSAGE));
        }
    }
}
