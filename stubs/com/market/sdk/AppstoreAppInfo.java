// Stand-in for the market SDK's recommended app (com.market.sdk): one app of a desktop folder recommendation, as the
// store gives it to the launcher over the market service's binder and shows it in its own recommendation pages.
package com.market.sdk;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AppstoreAppInfo implements Parcelable {
    public String appId;
    public String packageName;
    public String displayName;
    /** Non-zero for an ad. */
    public int ads;
    public String digest;
    public String experimentalId;
    public String mask;
    /** Where a tap on the app leads. */
    public Uri uri;
    public String adInfoPassback;
    public final List<String> viewMonitorUrls = new ArrayList<>();
    public final List<String> clickMonitorUrls = new ArrayList<>();
    public final List<String> impressionMonitorUrls = new ArrayList<>();
    private String briefShow;
    private long apkSize;
    private String parameters;

    public AppstoreAppInfo() {
    }

    protected AppstoreAppInfo(Parcel in) {
        appId = in.readString();
        packageName = in.readString();
        displayName = in.readString();
        ads = in.readInt();
        digest = in.readString();
        experimentalId = in.readString();
        mask = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        adInfoPassback = in.readString();
        in.readStringList(viewMonitorUrls);
        in.readStringList(clickMonitorUrls);
        in.readStringList(impressionMonitorUrls);
        briefShow = in.readString();
        apkSize = in.readLong();
        parameters = in.readString();
    }

    public void setBriefShow(String briefShow) {
        this.briefShow = briefShow;
    }

    public void setApkSize(long apkSize) {
        this.apkSize = apkSize;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public boolean isAd() {
        return ads != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(packageName);
        dest.writeString(displayName);
        dest.writeInt(ads);
        dest.writeString(digest);
        dest.writeString(experimentalId);
        dest.writeString(mask);
        dest.writeParcelable(uri, flags);
        dest.writeString(adInfoPassback);
        dest.writeStringList(viewMonitorUrls);
        dest.writeStringList(clickMonitorUrls);
        dest.writeStringList(impressionMonitorUrls);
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
