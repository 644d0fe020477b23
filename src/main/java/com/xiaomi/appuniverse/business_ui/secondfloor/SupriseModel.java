/*
 * Holds the second-floor settings for a page: a list of time-windowed resources, fixed empty-state
 * settings, and the image bytes the loader attaches. The resource getters find the current
 * resource on each call by scanning the list against the clock. They return null or false when no
 * resource is active. Since every call reads the clock again, two successive getters can land on
 * different resources near a window edge. Image bytes for a resource are stored on that resource,
 * while the empty-state bytes are stored on this object.
 */
package com.xiaomi.appuniverse.business_ui.secondfloor;

import com.xiaomi.appuniverse.util.TextUtils;

import java.util.List;

public class SupriseModel {

    /**
     * Shared instance with every field unset except autoGuideDelay, which is 1500. Changes made
     * through its setters are seen by every user.
     */
    public static final SupriseModel sDefault = new SupriseModel();
    /**
     * Scanned in list order; null makes both getCurrentSfResource and getNextSfResource return
     * null.
     */
    private List<SfResource> sfResources;
    // 空状态需要显示的背景图地址
    private String emptyImageUrl;
    // 背景图bytes
    private byte[] emptyImageBytes;
    // 惊喜徽章图片地址，即二楼后展示的海报图
    private String posterImageUrl;
    private boolean hidePoster;
    // 是否播放动画
    private boolean isAnimated;
    // 自动前往二楼的等待时间
    private long autoGuideDelay = 1500L;
    // 下拉文案
    private String emptyActionTipPullDown;
    // 松手文案
    private String emptyActionTipRelease;
    // 文案字体色
    private String emptyActionTextColor;
    // 页面关键词
    private String pageTag;

    /**
     * Like the other resource getters, this delegates to the resource current now and returns null
     * when there is none.
     */
    public String getActionTipContinuePullDown() {
        SfResource resource = getCurrentSfResource();
        if (resource != null) {
            return resource.getActionTipContinuePullDown();
        }
        return null;
    }

    public String getActionTipPullDown() {
        SfResource resource = getCurrentSfResource();
        if (resource != null) {
            return resource.getActionTipPullDown();
        }
        return null;
    }

    public String getActionTipRelease() {
        SfResource resource = getCurrentSfResource();
        if (resource != null) {
            return resource.getActionTipRelease();
        }
        return null;
    }

    public long getAutoGuideDelay() {
        return autoGuideDelay;
    }

    public String getClickUrl() {
        SfResource resource = getCurrentSfResource();
        if (resource != null) {
            return resource.getClickUrl();
        }
        return null;
    }

    /**
     * Returns the first resource in list order that started strictly before now and ends more than
     * 10000 ms from now. A start or end of 0 or less rules a resource out. For example, an end at
     * now+15000 qualifies, while an end at now+8000 does not, so a resource drops out 10 seconds
     * early.
     */
    public SfResource getCurrentSfResource() {
        long currentTime = System.currentTimeMillis();
        if (sfResources == null) {
            return null;
        }
        for (final SfResource sfResource : sfResources) {
            // 只取已开始且距结束还有 10 秒以上的资源
            if (sfResource.getStartTimeMillis() > 0
                && currentTime > sfResource.getStartTimeMillis()
                && sfResource.getEndTimeMillis() > 0
                && sfResource.getEndTimeMillis() - currentTime > 10000L) {
                return sfResource;
            }
        }
        return null;
    }

    public String getEmptyActionTextColor() {
        return emptyActionTextColor;
    }

    public String getEmptyActionTipPullDown() {
        return emptyActionTipPullDown;
    }

    public String getEmptyActionTipRelease() {
        return emptyActionTipRelease;
    }

    public byte[] getEmptyImageBytes() {
        return emptyImageBytes;
    }

    public String getEmptyImageUrl() {
        return emptyImageUrl;
    }

    public String getExposureUrl() {
        SfResource resource = getCurrentSfResource();
        if (resource != null) {
            return resource.getExposureUrl();
        }
        return null;
    }

    /**
     * The result is overwritten for each resource that starts in the future, so this returns the
     * last such resource in list order, not the one that starts soonest. For example, with starts
     * at now+60000 and then now+30000, it returns the second.
     */
    public SfResource getNextSfResource() {
        if (sfResources == null) {
            return null;
        }
        long curTime = System.currentTimeMillis();
        SfResource nextResource = null;
        for (final SfResource sfResource : sfResources) {
            long interval = sfResource.getStartTimeMillis() - curTime;
            if (interval > 0 && interval < Long.MAX_VALUE) {
                nextResource = sfResource;
            }
        }
        return nextResource;
    }

    public String getPageTag() {
        return pageTag;
    }

    public String getPosterImageUrl() {
        return posterImageUrl;
    }

    public String getRedirectUri() {
        SfResource resource = getCurrentSfResource();
        if (resource != null) {
            return resource.getRedirectUri();
        }
        return null;
    }

    public String getSfResourceActionTextColor() {
        SfResource resource = getCurrentSfResource();
        if (resource != null) {
            return resource.getActionTextColor();
        }
        return null;
    }

    /**
     * Reads from the resource that is current at call time, which may not be the resource that
     * setSfResourceImageBytes wrote to.
     */
    public byte[] getSfResourceImageBytes() {
        SfResource resource = getCurrentSfResource();
        if (resource != null) {
            return resource.getImageBytes();
        }
        return null;
    }

    public String getSfResourceImageUrl() {
        SfResource resource = getCurrentSfResource();
        if (resource != null) {
            return resource.getImageUrl();
        }
        return null;
    }

    /**
     * True once empty-state bytes have been stored; a URL alone is not enough.
     */
    public boolean hasEmptySuprise() {
        if (emptyImageBytes == null) {
            return false;
        }
        return true;
    }

    /**
     * Requires a current resource with downloaded image bytes and a non-empty redirect URI.
     */
    public boolean hasSuprise() {
        SfResource resource = getCurrentSfResource();
        if (resource == null
            || resource.getImageBytes() == null
            || TextUtils.isEmpty(resource.getRedirectUri())) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isAnimated() {
        return isAnimated;
    }

    public boolean isHidePoster() {
        return hidePoster;
    }

    public boolean isShowAutoGuide() {
        SfResource resource = getCurrentSfResource();
        if (resource != null) {
            return resource.isShowAutoGuide();
        }
        return false;
    }

    public void setAnimated(boolean animated) {
        isAnimated = animated;
    }

    public void setAutoGuideDelay(long autoGuideDelay) {
        this.autoGuideDelay = autoGuideDelay;
    }

    public void setEmptyActionTextColor(String emptyActionTextColor) {
        this.emptyActionTextColor = emptyActionTextColor;
    }

    public void setEmptyActionTipPullDown(String emptyActionTipPullDown) {
        this.emptyActionTipPullDown = emptyActionTipPullDown;
    }

    public void setEmptyActionTipRelease(String emptyActionTipRelease) {
        this.emptyActionTipRelease = emptyActionTipRelease;
    }

    public void setEmptyImageBytes(byte[] emptyImageBytes) {
        this.emptyImageBytes = emptyImageBytes;
    }

    public void setEmptyImageUrl(String emptyImageUrl) {
        this.emptyImageUrl = emptyImageUrl;
    }

    public void setHidePoster(boolean hidePoster) {
        this.hidePoster = hidePoster;
    }

    public void setPageTag(String pageTag) {
        this.pageTag = pageTag;
    }

    public void setPosterImageUrl(String posterImageUrl) {
        this.posterImageUrl = posterImageUrl;
    }

    /**
     * Attaches the bytes to the resource that is current at call time, and drops them silently
     * when no resource is current.
     */
    public void setSfResourceImageBytes(byte[] bytes) {
        SfResource resource = getCurrentSfResource();
        if (resource != null) {
            resource.setImageBytes(bytes);
        }
    }

    public void setSfResources(List<SfResource> sfResources) {
        this.sfResources = sfResources;
    }

    /**
     * Leaves out both byte arrays and pageTag, so a log line carries no image data.
     */
    @Override
    public String toString() {
        return "SupriseModel{"
                + "sfResources=" + sfResources
                + ", emptyImageUrl='" + emptyImageUrl + '\''
                + ", posterImageUrl='" + posterImageUrl + '\''
                + ", isAnimated='" + isAnimated + '\''
                + ", autoGuideDelay=" + autoGuideDelay
                + ", emptyActionTipPullDown='" + emptyActionTipPullDown + '\''
                + ", emptyActionTipRelease='" + emptyActionTipRelease + '\''
                + ", emptyActionTextColor='" + emptyActionTextColor + '\''
                + ", hidePoster='" + hidePoster + '\''
                + '}';
    }
}
