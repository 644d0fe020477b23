/*
 * Holds one second-floor resource as plain data. The image URL, redirect URI and time window are
 * fixed at construction. The downloaded image, guide flag, colour, tips and tracking URLs start as
 * null or false until their setters run. No value is checked or converted here.
 */
package com.xiaomi.appuniverse.business_ui.secondfloor;

/**
 * One scheduled second-floor resource: the guide image shown while pulling, the page it opens,
 * its time window and the optional tips, colour and tracking links.
 */
public class SfResource {
    private final String imageUrl;
    private final String redirectUri;
    /**
     * The constructor does not check that the start comes before the end.
     */
    private final long startTimeMillis;
    private final long endTimeMillis;
    // 下载完成的引导图
    private byte[] imageBytes;
    /**
     * False until setShowAutoGuide is called.
     */
    private boolean showAutoGuide;
    /**
     * Kept as the string given; no colour parsing happens here.
     */
    private String actionTextColor;
    // 下拉文案
    private String actionTipPullDown;
    // 继续下拉文案
    private String actionTipContinuePullDown;
    // 松手文案
    private String actionTipRelease;
    /**
     * Null until set, like clickUrl below.
     */
    private String exposureUrl;
    private String clickUrl;

    public SfResource(String imageUrl, String redirectUri, long startTimeMillis, long endTimeMillis) {
        this.imageUrl = imageUrl;
        this.redirectUri = redirectUri;
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    public byte[] getImageBytes() {
        // Returns the stored array itself, so changes to it are seen by every holder of this
        // resource.
        return imageBytes;
    }

    public void setImageBytes(byte[] imageBytes) {
        // Stores the caller's array reference; later writes to that array show through
        // getImageBytes.
        this.imageBytes = imageBytes;
    }

    public boolean isShowAutoGuide() {
        return showAutoGuide;
    }

    public void setShowAutoGuide(boolean showAutoGuide) {
        this.showAutoGuide = showAutoGuide;
    }

    public String getActionTextColor() {
        return actionTextColor;
    }

    public void setActionTextColor(String actionTextColor) {
        this.actionTextColor = actionTextColor;
    }

    public String getActionTipPullDown() {
        return actionTipPullDown;
    }

    public void setActionTipPullDown(String actionTipPullDown) {
        this.actionTipPullDown = actionTipPullDown;
    }

    public String getActionTipContinuePullDown() {
        return actionTipContinuePullDown;
    }

    public void setActionTipContinuePullDown(String actionTipContinuePullDown) {
        this.actionTipContinuePullDown = actionTipContinuePullDown;
    }

    public String getActionTipRelease() {
        return actionTipRelease;
    }

    public void setActionTipRelease(String actionTipRelease) {
        this.actionTipRelease = actionTipRelease;
    }

    public String getExposureUrl() {
        return exposureUrl;
    }

    public void setExposureUrl(String exposureUrl) {
        this.exposureUrl = exposureUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    /**
     * The image bytes are not included in this text.
     */
    @Override
    public String toString() {
        // The colour, tips and tracking URLs are left out as well; null fields appear as "null"
        // through string concatenation.
        return "SfResource{"
                + "imageUrl='" + imageUrl + '\''
                + ", redirectUri='" + redirectUri + '\''
                + ", startTimeMillis=" + startTimeMillis
                + ", endTimeMillis=" + endTimeMillis
                + ", showAutoGuide=" + showAutoGuide
                + '}';
    }
}
