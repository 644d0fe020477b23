/*
 * Lazily created singleton that wraps the push SDK calls the app uses, all with the context from
 * AppGlobals. init records an analytics event and registers with the push service, and the
 * receiver calls back here for the alias and topics once registration succeeds. It also schedules
 * or cancels the pair of daily alarms that switch the local notification type, based on two HH:mm
 * times from client config.
 */
package com.xiaomi.appuniverse.business_core.push.settings;

import android.app.AlarmManager;
import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TimeUtils;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

public class MarketPushManager {
    private final static String TAG = "PushManager";

    private static final int PUSH_STATE_OPEN = 1;
    private static final int PUSH_STATE_CLOSE = 2;

    private Context mContext;
    /**
     * volatile is needed for the double-checked locking in getManager, so another thread never
     * sees a partly built instance.
     */
    private static volatile MarketPushManager sManager;

    private MarketPushManager() {
        mContext = AppGlobals.getContext();
    }

    public static MarketPushManager getManager() {
        if (sManager == null) {
            synchronized (MarketPushManager.class) {
                if (sManager == null) {
                    sManager = new MarketPushManager();
                }
            }
        }
        return sManager;
    }

    public void addTopic(String topic) {
        MiPushClient.subscribe(mContext, topic, null);
    }

    public void clearLocalNotificationType() {
        MiPushClient.clearLocalNotificationType(mContext);
    }

    public void init() {
        AnalyticParams params = AnalyticParams.commonParams();
        // The state sent is always the open value 1.
        params.addExt("push_state", PUSH_STATE_OPEN);
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "pushManager", params);
        startPush();
    }

    public void reportMessageClick(String messageId) {
        // Null or empty ids are ignored instead of being forwarded to the SDK.
        if (!TextUtils.isEmpty(messageId)) {
            MiPushClient.reportMessageClicked(mContext, messageId);
        }
    }

    public void setAlias(String alias) {
        MiPushClient.setAlias(mContext, alias, null);
    }

    public void setLocalNotificationType(int type) {
        MiPushClient.setLocalNotificationType(mContext, type);
    }

    public void startManageMiPushSettingAlarm() {
        String setSilentMiPushTime = ClientConfig.get().setSilentMiPushTime;
        String cancelSilentMiPushTime = ClientConfig.get().cancelSilentMiPushTime;
        // Each parsed time is added to the start of today below, so it serves as an offset from
        // midnight; -1 is the parse failure value.
        long setSilentTime = TimeUtils.string2Millis(setSilentMiPushTime, "HH:mm");
        long cancelSilentTime = TimeUtils.string2Millis(cancelSilentMiPushTime, "HH:mm");

        // A parse failure in either time, or equal times, turns the feature off. The alarms are
        // cancelled only if the preference says they were started, and resetting the flag stops
        // later calls from cancelling again.
        if (setSilentTime == -1 || cancelSilentTime == -1 || setSilentTime == cancelSilentTime) {
            Log.d(TAG, "关闭静默通知定时器");
            if (PrefUtils.getBoolean(AlarmPushSettingReceiver.PREF_KEY_IS_MIPUSH_ALARM_START, false)) {
                TimeUtils.cancelAlarm(mContext, AlarmPushSettingReceiver.ALARM_SET_SILENT_PUSH_CODE,
                        AlarmPushSettingReceiver.ACTION_ALARM_SET_PUSH_SILENT);
                TimeUtils.cancelAlarm(mContext, AlarmPushSettingReceiver.ALARM_CANCEL_PUSH_SILENT_CODE,
                        AlarmPushSettingReceiver.ACTION_ALARM_CANCEL_PUSH_SILENT);
                PrefUtils.setBoolean(AlarmPushSettingReceiver.PREF_KEY_IS_MIPUSH_ALARM_START, false);
            }
        } else {
            Log.d(TAG, "开启静默通知定时器");
            // Schedule daily alarms; if today's time has already passed, start tomorrow
            long trigerTime = TimeUtils.getStartMillisInToday() + setSilentTime;
            // Example: if it is now 23:00 and the configured time is 22:00, today's trigger has
            // passed, so the first alarm fires tomorrow at 22:00 and then daily.
            if (System.currentTimeMillis() > trigerTime) {
                trigerTime += AlarmManager.INTERVAL_DAY;
            }
            // Each alarm uses its own request code and action, matching those cancelled above and
            // handled by AlarmPushSettingReceiver.
            TimeUtils.setAlarm(mContext, 0, trigerTime, AlarmManager.INTERVAL_DAY,
                    AlarmPushSettingReceiver.ALARM_SET_SILENT_PUSH_CODE,
                    AlarmPushSettingReceiver.ACTION_ALARM_SET_PUSH_SILENT);
            long cancelTrigerTime = TimeUtils.getStartMillisInToday() + cancelSilentTime;
            if (System.currentTimeMillis() > cancelTrigerTime) {
                cancelTrigerTime += AlarmManager.INTERVAL_DAY;
            }
            TimeUtils.setAlarm(mContext, 0, cancelTrigerTime, AlarmManager.INTERVAL_DAY,
                    AlarmPushSettingReceiver.ALARM_CANCEL_PUSH_SILENT_CODE,
                    AlarmPushSettingReceiver.ACTION_ALARM_CANCEL_PUSH_SILENT);
            // The flag is set after both alarms are scheduled, so the off branch knows to cancel
            // them later.
            PrefUtils.setBoolean(AlarmPushSettingReceiver.PREF_KEY_IS_MIPUSH_ALARM_START, true);
            if (MarketUtils.DEBUG) {
                Log.d(TAG, "setSilentTime and cancelSilentTime isInToday : " + TimeUtils.isInToday(trigerTime) + " | " + TimeUtils.isInToday(cancelTrigerTime));
            }
        }
    }

    public void startPush() {
        // Registration's result is handled in the receiver's onCommandResult for the register
        // command.
        MiPushClient.registerPush(AppGlobals.getContext(), "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        try {
            // SDK log output is routed to the app log: messages with a throwable become errors,
            // plain messages become debug, and tags are dropped. Registration has already been
            // requested above, so an exception here only costs the logger and is logged as a
            // warning.
            LoggerInterface logger = new LoggerInterface() {

                @Override
                public void setTag(String tag) {
                    // ignore
                }

                @Override
                public void log(String content, Throwable t) {
                    Log.e(TAG, content, t);
                }

                @Override
                public void log(String content) {
                    Log.d(TAG, content);
                }
            };
            Logger.setLogger(mContext, logger);
        } catch (Exception e) {
            Log.w(TAG, "[realStartPush] :" + e.toString());
        }
    }

    public void stopPush() {
        // Unregisters from the push service using the stored application context.
        MiPushClient.unregisterPush(mContext);
    }
}
