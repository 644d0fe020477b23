/*
 * Gson-mapped reply and like counts, read from the likeCount and replyCount keys.
 */
package com.xiaomi.appuniverse.model;

import com.google.gson.annotations.SerializedName;

public class CommentCountInfo {
    public static final int COUNT_INVALID = -1;
    @SerializedName("likeCount")
    public int likeCount;
    @SerializedName("replyCount")
    public int replyCount;

    /**
     * Takes replyCount first, the reverse of the field order, so check the argument order at call
     * sites.
     */
    public CommentCountInfo(int replyCount, int likeCount) {
        this.replyCount = replyCount;
        this.likeCount = likeCount;
    }
}
