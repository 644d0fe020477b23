// Stand-in for the market SDK's recommendation banner (com.market.sdk): an image with the link it opens, shown above
// a desktop folder recommendation.
package com.market.sdk;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class AdsBannerInfo implements Parcelable {
    public String imageUrl;
    public Uri uri;

    public AdsBannerInfo() {
    }

    protected AdsBannerInfo(Parcel in) {
        imageUrl = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUrl);
        dest.writeParcelable(uri, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdsBannerInfo> CREATOR = new Creator<AdsBannerInfo>() {
        @Override
        public AdsBannerInfo createFromParcel(Parcel in) {
            return new AdsBannerInfo(in);
        }

        @Override
        public AdsBannerInfo[] newArray(int size) {
            return new AdsBannerInfo[size];
        }
    };
}
