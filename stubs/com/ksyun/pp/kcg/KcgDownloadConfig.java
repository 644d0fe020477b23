// Stand-in for the KCG download engine SDK (obfuscated i.i.a.* in the callers): one download's limits.
package com.ksyun.pp.kcg;

public class KcgDownloadConfig {
    private int mMaxDownloadCount;
    private float mSpeedLimit;
    private boolean mFollowRedirects;
    private int mRetryCount;
    private boolean mAllowedOverMetered = true;

    public void setMaxDownloadCount(int count) { mMaxDownloadCount = count; }
    public void setSpeedLimit(float speedLimit) { mSpeedLimit = speedLimit; }
    public void setFollowRedirects(boolean follow) { mFollowRedirects = follow; }
    public void setRetryCount(int count) { mRetryCount = count; }
    public void setAllowedOverMetered(boolean allowed) { mAllowedOverMetered = allowed; }

    @Override
    public String toString() {
        return "KcgDownloadConfig{maxDownloadCount=" + mMaxDownloadCount + ", speedLimit=" + mSpeedLimit
                + ", followRedirects=" + mFollowRedirects + ", retryCount=" + mRetryCount
                + ", allowedOverMetered=" + mAllowedOverMetered + "}";
    }
}
