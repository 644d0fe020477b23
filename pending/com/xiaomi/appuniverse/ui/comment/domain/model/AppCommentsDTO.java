package com.xiaomi.appuniverse.ui.comment.domain.model;

import com.google.gson.q.c;

import java.util.List;

/**
 * Response shape for one comment page. transfer reads the summary fields and each entry's text,
 * point, nickname, time and version.
 */
public class AppCommentsDTO {
    /**
     * Iterated directly by transfer, so the response must always include this list, even when it
     * is empty.
     */
    @c("comments")
    public List<Comments> comments;
    @c("commentCount")
    public int commentCount;
    @c("displayName")
    public String displayName;
    @c("hasMore")
    public boolean hasMore;
    /**
     * These five counts become AppSummary's star array in reverse order, point5Count first.
     */
    @c("point1Count")
    public int point1Count;
    @c("point2Count")
    public int point2Count;
    @c("point3Count")
    public int point3Count;
    @c("point4Count")
    public int point4Count;
    @c("point5Count")
    public int point5Count;
    @c("score")
    public float score;
    @c("pointCount")
    public int pointCount;
    @c("hasBoughtApp")
    public boolean hasBoughtApp ;
    @c("versionName")
    public String versionName;

    public static class Comments {
        @c("commentId")
        public long commentId;
        @c("commentValue")
        public String commentValue;
        @c("nickname")
        public String nickname;
        @c("pointValue")
        public int pointValue;
        @c("productId")
        public String productId;
        @c("updateTime")
        public long updateTime;
        @c("userId")
        public int userId;
        @c("versionName")
        public String versionName;
    }

}
