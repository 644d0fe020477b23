/*
 * Decides whether and how to show a notification for a stored comment message. There is one
 * handler per message type ("hot", "reply", "like"), each registered in a static map and fetched
 * through getHandler. Each handler supplies the landing page, title and body; trySendPush applies
 * rate limiting, and sendPush builds and shows the notification and then calls
 * recordNewMessagePushed to update counters kept in preferences. Those counters (last push time,
 * push count and the start of the counting window) are keyed with the type as suffix, so the three
 * handlers are limited independently, and cancelNotification removes shown notifications using the
 * same tag and id that sendPush used.
 */
package com.xiaomi.appuniverse.business_core.push.unread_comment_notification;

import android.app.PendingIntent;
import android.content.Intent;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.ui.CommonWebActivity;
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.TimeUtils;
import com.xiaomi.appuniverse.util.UriUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class CommentPushHandler {
    private static final String KEY_LAST_PUSH_COUNTER_TIME = "comment_last_counter_time_";
    private static final String KEY_LAST_PUSH_TIME = "comment_last_push_time_";
    private static final String KEY_PUSH_COUNT = "comment_pushed_count_";
    private static final String TAG = "CommentMessagePushHandl";
    /**
     * Filled once in the static block; a lookup for any other type returns null.
     */
    private static Map<String, CommentPushHandler> sHandlerMap = new HashMap<>();
    /**
     * This many pushes go out without waiting in the current counting window; after that, pushes
     * must be more than intervalAfterMaxPushCount ms apart.
     */
    private int maxImediatelyPushCount;
    private long intervalAfterMaxPushCount;
    private String type;

    /**
     * A hot message about an app opens the app detail screen on its comment tab.
     */
    private static class HotAppMessageHandler extends AbsHotMessageHandler {
        private HotAppMessageHandler() {
            super();
        }

        public Intent getIntent(CommentModel message) {
            Intent intent = new Intent(AppGlobals.getContext(), AppDetailActivityInner.class);
            intent.putExtra("ext_tabIndex", "commentTab");
            intent.putExtra("appId", message.getTargetId());
            return intent;
        }
    }

    private static class HotTopicMessageHandler extends AbsHotMessageHandler {
        private HotTopicMessageHandler() {
            super();
        }

        public Intent getIntent(CommentModel message) {
            Intent intent = new Intent(AppGlobals.getContext(), CommonWebActivity.class);
            intent.putExtra("url", UriUtils.appendParameter("file://topic-detail.html?loadingViewTimeout=10000000", "rId", message.getTargetId()));
            return intent;
        }
    }

    private static class HotVideoMessageHandler extends AbsHotMessageHandler {
        private HotVideoMessageHandler() {
            super();
        }

        public Intent getIntent(CommentModel message) {
            Intent intent = new Intent(AppGlobals.getContext(), CommonWebActivity.class);
            intent.putExtra("url", UriUtils.appendParameter("file://video-detail.html?a_hide=true&s_layoutAsHide=true&s_darkMode=true&s_backgroundColor=000000" + "&loadingViewTimeout=10000000", "rId", message.getTargetId()));
            return intent;
        }
    }

    /**
     * Builds the landing intent for one target type of hot message.
     */
    private static abstract class AbsHotMessageHandler {
        public abstract Intent getIntent(CommentModel commentModel);
    }

    /**
     * A count limit of Integer.MAX_VALUE with an interval of 0 means trySendPush effectively never
     * holds back hot messages; canMerge is false only for this handler.
     */
    private static class HotHandler extends CommentPushHandler {
        Map<Integer, AbsHotMessageHandler> handlerMap = new HashMap();

        public boolean canMerge(CommentModel message) {
            return false;
        }

        public Intent getLandingPageIntent(CommentModel message) {
            // Looks up the handler by target type; a type not registered in the constructor
            // (anything but 1, 2 or 4) yields null, which makes sendPush log and return false.
            AbsHotMessageHandler h = this.handlerMap.get(Integer.valueOf(message.getTargetType()));
            if (h == null) {
                return null;
            }
            return h.getIntent(message);
        }

        protected String getPushDesc(CommentModel message) {
            return AppGlobals.getString(R.string.comment_push_desc_click_to_show);
        }

        protected String getPushTitle(CommentModel message) {
            return AppGlobals.getString(R.string.comment_push_title_hot);
        }

        public boolean isEnabled() {
            return true;
        }

        private HotHandler() {
            super("hot", Integer.MAX_VALUE, 0);
            this.handlerMap.put(Integer.valueOf(1), new HotAppMessageHandler());
            this.handlerMap.put(Integer.valueOf(CommentModel.MESSAGE_TARGET_VIDEO), new HotVideoMessageHandler());
            this.handlerMap.put(Integer.valueOf(CommentModel.MESSAGE_TARGET_TOPIC), new HotTopicMessageHandler());
        }
    }

    private static class LikeHandler extends CommentPushHandler {
        public boolean canMerge(CommentModel message) {
            return true;
        }

        public Intent getLandingPageIntent(CommentModel message) {
            Intent intent = new Intent(AppGlobals.getContext(), CommonWebActivity.class);
            intent.putExtra("url", UriUtils.appendParameter2("file://user-message.html", "ext_tabIndex", "likeTab", false));
            return intent;
        }

        protected String getPushDesc(CommentModel message) {
            return AppGlobals.getString(R.string.comment_push_desc_click_to_show);
        }

        protected String getPushTitle(CommentModel message) {
            return AppGlobals.getContext().getString(R.string.comment_push_title_like, new Object[]{message.getCommentUserName()});
        }

        public boolean isEnabled() {
            return SettingsUtils.isCommentLikePushEnabled();
        }

        private LikeHandler() {
            // The config values are read once, when the static block builds this handler, so a
            // later cloud config update does not change its limits.
            super("like", CommentPushConfig.get().getConfigs().getImmediatelyLikeMessagePushCount(), CommentPushConfig.get().getConfigs().getLikeMessageIntervalAfterMaxImmediatelyCount());
        }
    }

    private static class ReplyHandler extends CommentPushHandler {
        public boolean canMerge(CommentModel message) {
            return true;
        }

        public Intent getLandingPageIntent(CommentModel message) {
            Intent intent = new Intent(AppGlobals.getContext(), CommonWebActivity.class);
            intent.putExtra("url", UriUtils.appendParameter2("file://user-message.html?ext_tabIndex=commentTab", "ext_tabIndex", "commentTab", false));
            return intent;
        }

        /**
         * Reply notifications show the reply text as the body, while hot and like use a fixed
         * "click to show" string.
         */
        protected String getPushDesc(CommentModel message) {
            return message.getMessage();
        }

        protected String getPushTitle(CommentModel message) {
            return AppGlobals.getContext().getString(R.string.comment_push_title_reply, new Object[]{message.getCommentUserName()});
        }

        /**
         * Hot is always enabled, while like and reply follow the user's settings; neither
         * trySendPush nor sendPush checks this.
         */
        public boolean isEnabled() {
            return SettingsUtils.isCommentReplyPushEnabled();
        }

        private ReplyHandler() {
            super("reply", CommentPushConfig.get().getConfigs().getImmediatelyReplyMessagePushCount(), CommentPushConfig.get().getConfigs().getReplyIntervalAfterImmediatelyCount());
        }
    }

    static {
        sHandlerMap.put("hot", new HotHandler());
        sHandlerMap.put("reply", new ReplyHandler());
        sHandlerMap.put("like", new LikeHandler());
    }

    private CommentPushHandler(String type, int maxImediatelyPushCount, long intervalAfterMaxPushCount) {
        this.maxImediatelyPushCount = Integer.MAX_VALUE;
        this.intervalAfterMaxPushCount = 0;
        this.type = type;
        this.maxImediatelyPushCount = maxImediatelyPushCount;
        this.intervalAfterMaxPushCount = intervalAfterMaxPushCount;
    }

    public static CommentPushHandler getHandler(String type) {
        return (CommentPushHandler) sHandlerMap.get(type);
    }

    private long getLastCounterTime() {
        return PrefUtils.getLong(KEY_LAST_PUSH_COUNTER_TIME + this.type, 0, new PrefUtils.PrefFile[0]);
    }

    private long getLastPushTime() {
        return PrefUtils.getLong(KEY_LAST_PUSH_TIME + this.type, 0, new PrefUtils.PrefFile[0]);
    }

    /**
     * Once more than 86,400,000 ms (24 hours) have passed since the counter time, this reports 0
     * without clearing the stored count, and recordNewMessagePushed then resets it.
     */
    private int getPushedCount() {
        long lastCounterTime = getLastCounterTime();
        if (System.currentTimeMillis() - lastCounterTime > 86400000) {
            return 0;
        }
        return PrefUtils.getInt(KEY_PUSH_COUNT + this.type, 0, new PrefUtils.PrefFile[0]);
    }

    private void setLastCounterTime(long time) {
        PrefUtils.setLongSync(KEY_LAST_PUSH_COUNTER_TIME + this.type, time);
    }

    private void setLastPushTime(long time) {
        PrefUtils.setLongSync(KEY_LAST_PUSH_TIME + this.type, time);
    }

    private void setPushedCount(int count) {
        PrefUtils.setIntSync(KEY_PUSH_COUNT + this.type, count);
    }

    /**
     * Cancels only notifications for rows still in the table, so it must run before
     * CommentModel.markAllMessageReaded deletes them, or those notifications stay shown.
     */
    public void cancelNotification() {
        for (CommentModel message : CommentModel.queryAllUnreadMessages(this.type)) {
            NotificationUtils.cancelNotification(this.type, message.getCommentId());
        }
    }

    public abstract boolean canMerge(CommentModel commentModel);

    public abstract Intent getLandingPageIntent(CommentModel commentModel);

    protected abstract String getPushDesc(CommentModel commentModel);

    protected abstract String getPushTitle(CommentModel commentModel);

    public abstract boolean isEnabled();

    /**
     * Always updates the last push time. The first push more than 24 hours after the counter time
     * (including the very first push, when the stored time is 0) sets the counter time to the
     * start of today and the count to 1; any other push increments the count. Because the counter
     * time is the start of a day, any push on a later day is over 24 hours after it, so counting
     * restarts at the first push of each new calendar day.
     */
    public void recordNewMessagePushed() {
        long currentTime = System.currentTimeMillis();
        setLastPushTime(currentTime);
        if (currentTime - getLastCounterTime() > 86400000) {
            setLastCounterTime(TimeUtils.getStartMillisInToday());
            setPushedCount(1);
            return;
        }
        setPushedCount(getPushedCount() + 1);
    }

    public boolean sendPush(CommentModel message) {
        Intent intent = getLandingPageIntent(message);
        if (intent == null) {
            Log.w(TAG, "no intent found for target: " + message.getTargetType());
            return false;
        }
        // Each notification gets a fresh PendingIntent request id, and the message type is passed
        // along with it.
        PendingIntent pendingIntent = CommentPushService.getNotificationIntent(intent, message.getType(), NotificationUtils.getNextAutoPendingIntentId());
        // The tag is this handler's type and the id is the comment time in seconds, the same pair
        // cancelNotification uses; a later message with the same id under the same tag replaces
        // the earlier notification.
        NotificationUtils.newBuilder().setNotificationTag(this.type).setNotificationId(message.getCommentId()).setTitle(getPushTitle(message)).setBody(getPushDesc(message)).setPendingIntent(pendingIntent).show();
        recordNewMessagePushed();
        return true;
    }

    // Push right away until the limit is hit, then only once the interval has passed
    public boolean trySendPush(CommentModel m) {
        // For example, with the reply defaults (3 immediate pushes, 2 hours), the first three
        // pushes of the day go out at once, and a fourth goes out only when more than 7,200,000 ms
        // have passed since the last push. Pushes sent after the interval still raise the count,
        // so the rest of that day stays limited by the interval.
        if (getPushedCount() < this.maxImediatelyPushCount || System.currentTimeMillis() - getLastPushTime() > this.intervalAfterMaxPushCount) {
            return sendPush(m);
        }
        Log.i(TAG, "too many messages, just ignore!");
        return false;
    }
}
