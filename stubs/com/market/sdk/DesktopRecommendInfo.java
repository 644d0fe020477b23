// Stand-in for the market SDK (com.market.sdk) DesktopRecommendInfo: the store's recommendation for one launcher
// folder (apps, banners, background and wording), passed to the launcher and back to the store's detail screen.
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
    /** How long, in milliseconds, the launcher may keep this answer. */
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
