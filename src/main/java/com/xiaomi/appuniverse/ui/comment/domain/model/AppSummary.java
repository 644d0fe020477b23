/*
 * Holds the app-level rating data shared by all comments from one response: average score, total
 * count, per-star counts, version, name and whether the app was bought, plus a flag for an empty
 * comment page.
 */
package com.xiaomi.appuniverse.ui.comment.domain.model;

public class AppSummary {
    private float mAverageScore;
    private String mDisplayName;
    /**
     * As built by the remote source, index 0 is the five-star count and index 4 the one-star
     * count; the getter returns this same array object.
     */
    private int[] mStarLevel;
    /**
     * Filled from the int commentCount, widened to long.
     */
    private long mTotalCommendCounts;
    private String mVersion;
    private boolean mHasBought;
    /**
     * Starts false and is set only by the placeholder AppComment constructor when a page has no
     * comments.
     */
    private boolean isEmptyComments;

    public AppSummary(String version, String displayName, float averageScore, long totalCounts, int[] levelCounts, boolean hasBought) {
        mVersion = version;
        mDisplayName = displayName;
        mAverageScore = averageScore;
        mTotalCommendCounts = totalCounts;
        mStarLevel = levelCounts;
        mHasBought = hasBought;
    }

    public float getAverageScore() {
        return mAverageScore;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public int[] getStarLevel() {
        return mStarLevel;
    }

    public long getTotalCommendCounts() {
        return mTotalCommendCounts;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setEmptyComments(boolean emptyComments) {
        isEmptyComments = emptyComments;
    }

    public boolean isEmptyComments() {
        return isEmptyComments;
    }

    public boolean isHasBought() {
        return mHasBought;
    }
}
