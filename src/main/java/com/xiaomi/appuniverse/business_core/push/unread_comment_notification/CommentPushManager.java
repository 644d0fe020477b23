package com.xiaomi.appuniverse.business_core.push.unread_comment_notification;

import com.xiaomi.appuniverse.util.JSONParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.TimeUtils;

import java.util.Calendar;

/**
 * Takes comment messages from push: each is stored, then shown as a notification by the handler of
 * its type, within the configured hours of the day and the day's push limit. Messages that must
 * wait are pushed by CommentPushService once the next push window opens.
 */
public class CommentPushManager {
    private static final String TAG = "CommentPushManager";
    private static final String KEY_DAY_PUSH_COUNT = "comment_day_push_count";
    private static final String KEY_DAY_PUSH_COUNT_TIME = "comment_day_push_count_time";
    private static final long ONE_DAY = 86400000L;

    private static volatile CommentPushManager sInstance;

    private CommentPushManager() {
    }

    public static CommentPushManager get() {
        if (sInstance == null) {
            synchronized (CommentPushManager.class) {
                if (sInstance == null) {
                    sInstance = new CommentPushManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * commentMsg is the message as JSON; an empty or unreadable one is dropped.
     */
    public void onMessageArrived(String commentMsg) {
        if (TextUtils.isEmpty(commentMsg)) {
            return;
        }
        CommentModel message = JSONParser.get().fromJSON(commentMsg, CommentModel.class);
        if (message == null || TextUtils.isEmpty(message.getType())) {
            Log.w(TAG, "bad comment message: " + commentMsg);
            return;
        }
        message.save();
        tryPushMessages();
    }

    /**
     * Pushes the stored messages not pushed yet. Before the day's earliest push time, after its
     * latest, or once the day's limit is reached, CommentPushService is scheduled for the next
     * window instead.
     */
    public synchronized void tryPushMessages() {
        CommentPushConfig.Config config = CommentPushConfig.get().getConfigs();
        long now = System.currentTimeMillis();
        Calendar earliest = config.getEarliestPushTime();
        Calendar latest = config.getLatestPushTime();
        if (now < earliest.getTimeInMillis()) {
            CommentPushService.schedule(earliest.getTimeInMillis() - now);
            return;
        }
        if (now > latest.getTimeInMillis()) {
            CommentPushService.schedule(earliest.getTimeInMillis() + ONE_DAY - now);
            return;
        }
        for (CommentModel message : CommentModel.queryAllUnreadMessages()) {
            if (message.isPushed()) {
                continue;
            }
            CommentPushHandler handler = CommentPushHandler.getHandler(message.getType());
            if (handler == null || !handler.isEnabled()) {
                continue;
            }
            if (getDayPushCount() >= config.getMaxPushCountPerDay()) {
                Log.i(TAG, "push limit of the day reached");
                CommentPushService.schedule(earliest.getTimeInMillis() + ONE_DAY - now);
                return;
            }
            if (handler.trySendPush(message)) {
                message.setPushed(true);
                increaseDayPushCount();
            }
        }
    }

    private int getDayPushCount() {
        long countTime = PrefUtils.getLong(KEY_DAY_PUSH_COUNT_TIME, 0, new PrefUtils.PrefFile[0]);
        if (countTime < TimeUtils.getStartMillisInToday()) {
            return 0;
        }
        return PrefUtils.getInt(KEY_DAY_PUSH_COUNT, 0, new PrefUtils.PrefFile[0]);
    }

    private void increaseDayPushCount() {
        int count = getDayPushCount() + 1;
        PrefUtils.setLongSync(KEY_DAY_PUSH_COUNT_TIME, System.currentTimeMillis());
        PrefUtils.setIntSync(KEY_DAY_PUSH_COUNT, count);
    }
}
