// Stand-in for the push SDK (com.xiaomi.mipush.sdk): the app's calls into the push service. This device has no
// push service, so registration fails and the app's own receiver is told so (command "register", a non-zero
// code); topics, aliases and click reports go nowhere.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_UNREGISTER = "unregister";
    /** Result code of a command the missing push service could not take. */
    public static final long ERROR_SERVICE_UNAVAILABLE = 70000001L;

    public static void registerPush(Context context, String appId, String appKey) {
        reportCommandResult(context, COMMAND_REGISTER, "no push service on this device");
    }

    public static void unregisterPush(Context context) {
        reportCommandResult(context, COMMAND_UNREGISTER, "no push service on this device");
    }

    public static void subscribe(Context context, String topic, String category) {
    }

    public static void setAlias(Context context, String alias, String category) {
    }

    public static void reportMessageClicked(Context context, String messageId) {
    }

    public static void setLocalNotificationType(Context context, int type) {
    }

    public static void clearLocalNotificationType(Context context) {
    }

    private static void reportCommandResult(Context context, String command, String reason) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(PushMessageReceiver.ACTION_ERROR).setPackage(appContext.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND,
                new MiPushCommandMessage(command, ERROR_SERVICE_UNAVAILABLE, reason));
        appContext.sendBroadcast(intent);
    }
}
