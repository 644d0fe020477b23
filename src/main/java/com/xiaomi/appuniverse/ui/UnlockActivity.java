/*
 * Starts an Intent at once when the device is unlocked; when it is locked, shows this activity
 * first and launches the Intent later. tryUnlockAndStartIntent either starts the Intent directly
 * or passes it to this activity in the "pendingIntentAction" extra. onCreate asks for the keyguard
 * to go away: on MIUI it sends a broadcast, otherwise it sets window flags. It also arms a 2000 ms
 * timeout. The Intent is launched by whichever comes first of USER_PRESENT, the timeout or
 * onDestroy, and isPendingIntentStarted keeps it to one launch per instance.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ThreadUtils;

public class UnlockActivity extends Activity {

    public static final String TAG = "UnlockActivity";

    private static String SHOW_SECURE_KEYGUARD =
            "xiaomi.intent.action.SHOW_SECURE_KEYGUARD";

    private boolean isPendingIntentStarted = false;

    /**
     * When Client.isLocked() is false the Intent is started as given. Otherwise this activity is
     * started with the Intent stored as an extra. Any exception is printed and swallowed, so the
     * caller gets no sign that nothing was launched.
     */
    public static void tryUnlockAndStartIntent(Context context, Intent pendingIntent) {
        try {
            if (!Client.isLocked()) {
                context.startActivity(pendingIntent);
            } else {
                Intent unlockIntent = new Intent(context, UnlockActivity.class);
                unlockIntent.putExtra("pendingIntentAction", pendingIntent);
                // NEW_TASK is required when the context is not an Activity, such as a service or
                // the application context.
                unlockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(unlockIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before the keyguard is asked to go away, so a USER_PRESENT
        // that arrives right after the request is not missed.
        IntentFilter intentFilter = new IntentFilter("android.intent.action.USER_PRESENT");
        registerReceiver(this.unlockDone, intentFilter);
        if (Client.isMiui()) {
            sendBroadcast(new Intent(SHOW_SECURE_KEYGUARD));
        } else {
            // On this path the window flags ask the system to dismiss the keyguard, turn the
            // screen on and keep it on while this activity shows.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // This is the fallback: after 2000 ms the Intent is launched even if USER_PRESENT never
        // arrives.
        ThreadUtils.runOnMainThreadDelayed(timeoutRunnable, this.timeout);
    }

    @Override
    protected void onDestroy() {
        // Launching here covers an activity destroyed before unlock or timeout. It runs before
        // unregisterReceiver, and the started flag makes it a no-op if the Intent was already
        // launched.
        startPendingIntent();
        super.onDestroy();
        unregisterReceiver(this.unlockDone);
    }

    private void startPendingIntent() {
        // The flag is set before sending, so the receiver, the timeout and onDestroy cannot each
        // launch the Intent.
        if (!isPendingIntentStarted && getIntent() != null && getIntent().getExtras() != null) {
            isPendingIntentStarted = true;
            Intent wrappedIntent = (Intent) getIntent().getExtras().get("pendingIntentAction");

            // The stored Intent is wrapped in an immutable PendingIntent with request code 0,
            // replacing any current one, and sent from the application context.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    wrappedIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                Intent fillIn = new Intent();
                fillIn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pendingIntent.send(getApplicationContext(), 0, fillIn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A later launch reads the newest extra; the started flag is not reset here.
        setIntent(intent);
    }

    private final long timeout = 2000;

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "timeout runnable run");
            // isFinishing skips the launch and finish when the receiver has already finished the
            // activity.
            if (!isFinishing()) {
                startPendingIntent();
                finish();
            }
        }
    };

    BroadcastReceiver unlockDone = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Only USER_PRESENT, which follows a user unlock, triggers the launch and finish.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("android.intent.action.USER_PRESENT")) {
                startPendingIntent();
                finish();
            }
        }
    };

}
