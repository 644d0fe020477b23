// Stand-in for the market SDK's desktop folder recommendation (com.market.sdk): the apps and banners the store
// recommends for one launcher folder, with how long the launcher may keep them.
package com.market.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DesktopRecommendInfo implements Parcelable {
    public long folderId;
    public final List<AppstoreAppInfo> appInfoList = new ArrayList<>();
    public final List<AdsBannerInfo> bannerList = new ArrayList<>();
    public String backgroundImageUrl;
    public String description;
    public String sid;
    /** How long, in milliseconds, the recommendation may be shown without asking again. */
    public long cacheTime;

    public DesktopRecommendInfo() {
    }

    protected DesktopRecommendInfo(Parcel in) {
        folderId = in.readLong();
        in.readTypedList(appInfoList, AppstoreAppInfo.CREATOR);
        in.readTypedList(bannerList, AdsBannerInfo.CREATOR);
        backgroundImageUrl = in.readString();
        description = in.readString();
        sid = in.readString();
        cacheTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(folderId);
        dest.writeTypedList(appInfoList);
        dest.writeTypedList(bannerList);
        dest.writeString(backgroundImageUrl);
        dest.writeString(description);
        dest.writeString(sid);
        dest.writeLong(cacheTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DesktopRecommendInfo> CREATOR = new Creator<DesktopRecommendInfo>() {
        @Override
        public DesktopRecommendInfo createFromParcel(Parcel in) {
            return new DesktopRecommendInfo(in);
        }

        @Override
        public DesktopRecommendInfo[] newArray(int size) {
            return new DesktopRecommendInfo[size];
        }
    };
}
