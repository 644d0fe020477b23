package com.xiaomi.appuniverse.business_core.comment;

import com.xiaomi.appuniverse.business_core.push.unread_comment_notification.CommentModel;
import com.xiaomi.appuniverse.model.CommentCountInfo;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper;

/**
 * The numbers of unread replies and likes on the user's comments. They come from the comment
 * messages received by push that have not been read yet, or from the message page, which sets
 * them; every change is posted on the event bus.
 */
public class CommentsManager {
    /**
     * Counting again within this time keeps the last count.
     */
    private static final long FETCH_INTERVAL = 60 * 1000L;

    private static volatile CommentCountInfo sCount =
            new CommentCountInfo(CommentCountInfo.COUNT_INVALID, CommentCountInfo.COUNT_INVALID);
    private static volatile long sLastFetchTime;

    public static CommentCountInfo getCount() {
        return sCount;
    }

    public static void setCount(CommentCountInfo count) {
        if (count == null) {
            return;
        }
        sCount = count;
        EventBusWrapper.post(count);
    }

    /**
     * Counts the unread messages in the background, at most once per FETCH_INTERVAL.
     */
    public static void fetchCountWithIntervalLimit() {
        long now = System.currentTimeMillis();
        synchronized (CommentsManager.class) {
            if (now - sLastFetchTime < FETCH_INTERVAL) {
                return;
            }
            sLastFetchTime = now;
        }
        ThreadUtils.runInAsyncTask(() -> setCount(new CommentCountInfo(
                CommentModel.queryAllUnreadMessages(CommentModel.TYPE_REPLY).size(),
                CommentModel.queryAllUnreadMessages(CommentModel.TYPE_LIKE).size())));
    }
}
