package com.xiaomi.appuniverse.ui.today.beans;

/**
 * An article card of the today feed (media type 3): the article and the app it is about.
 */
public class ArticleCardTodayDataBean extends TodayDataBean {
    private long articleId;
    private String articleTitle;
    private String articleSummary;
    private String articleImgUrl;
    private String icon;
    private String displayName;

    public long getArticleId() {
        return articleId;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public String getArticleSummary() {
        return articleSummary;
    }

    public String getArticleImgUrl() {
        return articleImgUrl;
    }

    public String getIcon() {
        return icon;
    }

    public String getDisplayName() {
        return displayName;
    }
}
