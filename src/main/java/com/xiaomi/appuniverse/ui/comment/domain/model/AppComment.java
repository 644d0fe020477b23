/*
 * One comment row: the review text, author, score, date and app version, plus a reference to the
 * app-level summary that every row from the same response shares.
 */
package com.xiaomi.appuniverse.ui.comment.domain.model;

public class AppComment {
    private AppSummary mAppSummary;
    private String mAppVersion;
    private String mAuthor;
    private String mComment;
    private long mDate;
    private float mScore;

    public AppComment(AppSummary appSummary, String content, float score, String author, long date, String appVersion) {
        mAppSummary = appSummary;
        mComment = content;
        mScore = score;
        mAuthor = author;
        mDate = date;
        mAppVersion = appVersion;
    }

    public AppSummary getAppSummary() {
        return mAppSummary;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public String getComment() {
        return mComment;
    }

    public long getDate() {
        return mDate;
    }

    /**
     * Placeholder row for a page with no comments; its text, author and version stay null and its
     * score and date stay 0. It sets the empty flag on the shared summary, so every holder of that
     * summary sees it.
     */
    public AppComment(AppSummary appSummary) {
        mAppSummary = appSummary;
        appSummary.setEmptyComments(true);
    }

    public float getScore() {
        return mScore;
    }
}
