package com.xiaomi.appuniverse.ui.today.beans;

/**
 * A collection card of the today feed (media type 1): a picture of width x height under the day's
 * host and the apps of the collection.
 */
public class CollectionCardTodayDataBean extends TodayDataBean {
    private String imageUrl;
    private int width;
    private int height;
    private String viewUrl;
    private String title;

    public String getImageUrl() {
        return imageUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getViewUrl() {
        return viewUrl;
    }

    public String getTitle() {
        return title;
    }
}
