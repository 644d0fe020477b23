/*
 * Holds the values of one day's date heading: uid, thumbnail, host, a has-more flag and a
 * position. Every field has a getter and a setter.
 */
package com.xiaomi.appuniverse.ui.today.beans;

/**
 * The date heading of one day of the today feed (data type 4099).
 */
public class DateCardTodayDataBean extends TodayDataBean {
    private String uid;
    private String thumbnail;
    private String host;
    private boolean hasMore;
    private int position;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * The boolean getter uses the is-prefix, so bean tooling sees the property as hasMore.
     */
    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
