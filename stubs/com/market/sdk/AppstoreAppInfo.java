// Stand-in for the market SDK (com.market.sdk) AppstoreAppInfo: one app of a desktop folder recommendation, as the
// store parses it from its server and hands it to the launcher inside a DesktopRecommendInfo.
package com.market.sdk;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AppstoreAppInfo implements Parcelable {
    public String appId;
    public String pkgName;
    public String displayName;
    /** 1 for an advertised app. */
    public int ads;
    public String digest;
    public String experimentalId;
    public String mask;
    /** The link that opens the app's detail page. */
    public Uri uri;
    public final List<String> viewMonitorUrls = new ArrayList<>();
    public final List<String> clickMonitorUrls = new ArrayList<>();
    public final List<String> impressionMonitorUrls = new ArrayList<>();
    public String adInfoPassback;
    private String briefShow;
    private long apkSize;
    private String parameters;

    public AppstoreAppInfo() {
    }

    protected AppstoreAppInfo(Parcel in) {
        appId = in.readString();
        pkgName = in.readString();
        displayName = in.readString();
        ads = in.readInt();
        digest = in.readString();
        experimentalId = in.readString();
        mask = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        in.readStringList(viewMonitorUrls);
        in.readStringList(clickMonitorUrls);
        in.readStringList(impressionMonitorUrls);
        adInfoPassback = in.readString();
        briefShow = in.readString();
        apkSize = in.readLong();
        parameters = in.readString();
    }

    public void setBriefShow(String briefShow) {
        this.briefShow = briefShow;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public void setApkSize(long apkSize) {
        this.apkSize = apkSize;
    }

    public boolean isAd() {
        return ads == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(pkgName);
        dest.writeString(displayName);
        dest.writeInt(ads);
        dest.writeString(digest);
        dest.writeString(experimentalId);
        dest.writeString(mask);
        dest.writeParcelable(uri, flags);
        dest.writeStringList(viewMonitorUrls);
        dest.writeStringList(clickMonitorUrls);
        dest.writeStringList(impressionMonitorUrls);
        dest.writeString(adInfoPassback);
        dest.writeString(briefShow);
        dest.writeLong(apkSize);
        dest.writeString(parameters);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppstoreAppInfo> CREATOR = new Creator<AppstoreAppInfo>() {
        @Override
        public AppstoreAppInfo createFromParcel(Parcel in) {
            return new AppstoreAppInfo(in);
        }

        @Override
        public AppstoreAppInfo[] newArray(int size) {
            return new AppstoreAppInfo[size];
        }
    };
}
