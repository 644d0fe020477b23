package com.xiaomi.appuniverse.business_core.push.unread_comment_notification;

import com.google.gson.q.c;
import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.model.AutoIncrementDatabaseModel;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.xmsf.account.LoginManager;

import j.i.a.b.d.k_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages are removed from the table once read rather than flagged. The pushed field records
 * whether a notification was already shown.
 */
@k_2("comment_msg")
public class CommentModel extends AutoIncrementDatabaseModel {
    public static final int MESSAGE_TARGET_APP = 1;
    public static final int MESSAGE_TARGET_VIDEO = 2;
    public static final int MESSAGE_TARGET_TOPIC = 4;
    public static final String TYPE_HOT = "hot";
    public static final String TYPE_LIKE = "like";
    public static final String TYPE_REPLY = "reply";
    @c("userName")
    @j.i.a.b.d.c
    private String commentUserName;
    @c("replyContent")
    @j.i.a.b.d.c
    private String message;
    @j.i.a.b.d.c
    private boolean pushed;
    @c("businessType")
    @j.i.a.b.d.c
    private int targetType;
    @c("productId")
    @j.i.a.b.d.c
    private String targetId;
    @c("updateTime")
    @j.i.a.b.d.c
    private long commentTime;
    @c("type")
    @j.i.a.b.d.c
    private String type;
    @c("userKey")
    @j.i.a.b.d.c
    private String commentUserId;
    @c("myUserKey")
    @j.i.a.b.d.c
    private String targetUserId;

    /**
     * Deletes the current user's stored messages whose type equals cid, so read messages leave the
     * table.
     */
    public static void markAllMessageReaded(String cid) {
        markAllReaded(queryAllUnreadMessages(cid));
    }

    private static void markAllReaded(List<CommentModel> messageModels) {
        Db.MAIN.deleteAll(messageModels);
    }

    /**
     * Keeps only rows addressed to the logged-in user, compared by MD5 user id. With no login this
     * returns an empty list, so every query below is empty too.
     */
    private static List<CommentModel> queryAllMessages() {
        List<CommentModel> unreadMessages = new ArrayList<>();
        String userId = LoginManager.getManager().getUserIdMd5();
        if (TextUtils.isEmpty(userId)) {
            return unreadMessages;
        }
        for (CommentModel m : Db.MAIN.queryAllInOrder(CommentModel.class, "_id", true)) {
            if (!TextUtils.equals(m.getTargetUserId(), userId)) {
                continue;
            }
            unreadMessages.add(m);
        }
        return unreadMessages;
    }

    public static List<CommentModel> queryAllUnreadMessages() {
        List<CommentModel> unreadMessages = new ArrayList<>();
        for (CommentModel m : queryAllMessages()) {
            unreadMessages.add(m);
        }
        return unreadMessages;
    }

    /**
     * type must not be null. Matching is exact and case-sensitive.
     */
    public static List<CommentModel> queryAllUnreadMessages(String type) {
        List<CommentModel> unreadMessages = new ArrayList<>();
        for (CommentModel m : queryAllMessages()) {
            if (type.equals(m.type)) {
                unreadMessages.add(m);
            }
        }
        return unreadMessages;
    }

    // Comment time in seconds, used as the notification id
    public int getCommentId() {
        // Example: 1,600,000,000,123 ms gives 1,600,000,000. Comments within the same second share
        // an id, so with the same tag a later notification replaces the earlier one.
        return (int) (commentTime / 1000);
    }

    public String getCommentUserName() {
        return commentUserName;
    }

    public String getMessage() {
        return message;
    }

    public String getTargetId() {
        return targetId;
    }

    public int getTargetType() {
        return targetType;
    }

    public String getTargetUserId() {
        return targetUserId;
    }

    public String getType() {
        return type;
    }

    public boolean isPushed() {
        return pushed;
    }

    /**
     * Writes the row at once, so every call costs a database save.
     */
    public void setPushed(boolean pushed) {
        this.pushed = pushed;
        save();
    }
}
