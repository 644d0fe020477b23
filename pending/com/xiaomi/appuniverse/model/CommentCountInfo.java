package com.xiaomi.appuniverse.model;

import com.google.gson.q.c;

public class CommentCountInfo {
    public static final int COUNT_INVALID = -1;
    @c("likeCount")
    public int likeCount;
    @c("replyCount")
    public int replyCount;

    /**
     * Argument order is reply count first, then like count.
     */
    public CommentCountInfo(int replyCount, int likeCount) {
        this.replyCount = replyCount;
        this.likeCount = likeCount;
    }
}
