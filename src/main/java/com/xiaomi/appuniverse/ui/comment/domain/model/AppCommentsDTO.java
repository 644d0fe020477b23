/*
 * Gson target for one comment-list response, mapping JSON keys through @SerializedName. A key
 * missing from the JSON leaves its field at the Java default: 0, false or null. The app-level
 * fields feed one AppSummary, and each Comments entry becomes one AppComment.
 */
package com.xiaomi.appuniverse.ui.comment.domain.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppCommentsDTO {
    @SerializedName("comments")
    public List<Comments> comments;
    @SerializedName("commentCount")
    public int commentCount;
    @SerializedName("displayName")
    public String displayName;
    @SerializedName("hasMore")
    public boolean hasMore;
    @SerializedName("point1Count")
    public int point1Count;
    @SerializedName("point2Count")
    public int point2Count;
    @SerializedName("point3Count")
    public int point3Count;
    @SerializedName("point4Count")
    public int point4Count;
    /**
     * The five pointNCount fields become the summary's star array in reverse order, index 0
     * holding point5Count.
     */
    @SerializedName("point5Count")
    public int point5Count;
    @SerializedName("score")
    public float score;
    @SerializedName("pointCount")
    public int pointCount;
    @SerializedName("hasBoughtApp")
    public boolean hasBoughtApp ;
    @SerializedName("versionName")
    public String versionName;

    /**
     * One review entry in the comments array.
     */
    public static class Comments {
        @SerializedName("commentId")
        public long commentId;
        @SerializedName("commentValue")
        public String commentValue;
        @SerializedName("nickname")
        public String nickname;
        /**
         * The int is widened to the float score of AppComment.
         */
        @SerializedName("pointValue")
        public int pointValue;
        @SerializedName("productId")
        public String productId;
        /**
         * Passed through unchanged as the AppComment date.
         */
        @SerializedName("updateTime")
        public long updateTime;
        @SerializedName("userId")
        public int userId;
        @SerializedName("versionName")
        public String versionName;
    }

}
