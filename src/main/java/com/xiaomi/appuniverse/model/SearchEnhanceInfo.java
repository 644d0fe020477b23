/*
 * Immutable holder for an app's search enhancement text: its app id, an introduction, and a
 * percent info string. All three values are checked when the object is built, so the getters never
 * return null or empty strings.
 */
package com.xiaomi.appuniverse.model;

import android.text.TextUtils;

public class SearchEnhanceInfo {
    private String mAppId;
    private String mIntroduction;
    private String mPercentInfo;

    /**
     * Throws IllegalArgumentException if any argument is null or empty; the message includes all
     * three values.
     */
    public SearchEnhanceInfo(String appId, String introduction, String percentInfo) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(introduction) || TextUtils.isEmpty(percentInfo)) {
            throw new IllegalArgumentException("appId: " + appId + ", introduction: " + introduction
                    + ", percentInfo: " + percentInfo);
        }
        mAppId = appId;
        mIntroduction = introduction;
        mPercentInfo = percentInfo;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getIntroduction() {
        return mIntroduction;
    }

    public String getPercentInfo() {
        return mPercentInfo;
    }
}
