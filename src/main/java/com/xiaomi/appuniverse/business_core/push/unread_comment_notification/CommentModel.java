/*
 * Stores comment notifications (hot, like and reply messages) in the comment_msg table, with Gson
 * names mapping the server's JSON keys onto the columns. Every read goes through queryAllMessages,
 * which keeps only rows whose target user equals the logged-in user's id hash; the public queries
 * then copy that list or filter it by type. Marking messages read deletes their rows, so any row
 * still stored counts as unread, and setPushed saves its row as soon as it is called.
 */
package com.xiaomi.appuniverse.business_core.push.unread_comment_notification;

import com.google.gson.annotations.SerializedName;
import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.model.AutoIncrementDatabaseModel;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.xmsf.account.LoginManager;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

import java.util.ArrayList;
import java.util.List;

@Table("comment_msg")
public class CommentModel extends AutoIncrementDatabaseModel {
    /**
     * Compared with targetType; the hot handler in CommentPushHandler picks its landing page by
     * these three values.
     */
    public static final int MESSAGE_TARGET_APP = 1;
    public static final int MESSAGE_TARGET_VIDEO = 2;
    public static final int MESSAGE_TARGET_TOPIC = 4;
    /**
     * These strings are the keys CommentPushHandler registers its handlers under.
     */
    public static final String TYPE_HOT = "hot";
    public static final String TYPE_LIKE = "like";
    public static final String TYPE_REPLY = "reply";
    @SerializedName("userName")
    @Column
    private String commentUserName;
    @SerializedName("replyContent")
    @Column
    private String message;
    @Column
    private boolean pushed;
    @SerializedName("businessType")
    @Column
    private int targetType;
    @SerializedName("productId")
    @Column
    private String targetId;
    @SerializedName("updateTime")
    @Column
    private long commentTime;
    @SerializedName("type")
    @Column
    private String type;
    @SerializedName("userKey")
    @Column
    private String commentUserId;
    @SerializedName("myUserKey")
    @Column
    private String targetUserId;

    /**
     * Deletes the current user's rows whose type equals the argument, going through the
     * type-filtered query, so the argument must not be null.
     */
    public static void markAllMessageReaded(String cid) {
        markAllReaded(queryAllUnreadMessages(cid));
    }

    private static void markAllReaded(List<CommentModel> messageModels) {
        Db.MAIN.deleteAll(messageModels);
    }

    /**
     * Returns an empty list when no user id hash is available; otherwise rows come ordered by the
     * _id column and are kept only if their target user matches.
     */
    private static List<CommentModel> queryAllMessages() {
        List<CommentModel> unreadMessages = new ArrayList<>();
        String userId = LoginManager.getManager().getUserIdMd5();
        if (TextUtils.isEmpty(userId)) {
            return unreadMessages;
        }
        for (CommentModel m : Db.MAIN.<CommentModel>queryAllInOrder(CommentModel.class, "_id", true)) {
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
     * Calls type.equals, so a null type throws instead of matching nothing.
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
        // For example, 5,500 ms gives id 5; two comments within the same second get the same id
        // and therefore the same notification slot.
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
     * Writes the row through save() on every call, not only when the flag changes.
     */
    public void setPushed(boolean pushed) {
        this.pushed = pushed;
        save();
    }
}
