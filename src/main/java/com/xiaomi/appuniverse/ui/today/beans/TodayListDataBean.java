package com.xiaomi.appuniverse.ui.today.beans;

/**
 * An app list card of the today feed (media type 5); todayStyle 1 lays the apps out vertically,
 * any other value horizontally.
 */
public class TodayListDataBean extends TodayDataBean {
    private String bannerV3;
    private String title;
    private String subTitle;
    private String titleColor;
    private String viewUrl;
    private int todayStyle;

    public String getBannerV3() {
        return bannerV3;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public String getViewUrl() {
        return viewUrl;
    }

    public int getTodayStyle() {
        return todayStyle;
    }
}
