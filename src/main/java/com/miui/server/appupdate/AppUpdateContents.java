package com.miui.server.appupdate;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The app-update contents fetched from the server and handed to the system update service with the
 * updatable apps. useExpId names the experiment the contents belong to.
 */
public class AppUpdateContents implements Parcelable {

    public String useExpId;

    public AppUpdateContents() {
    }

    protected AppUpdateContents(Parcel in) {
        useExpId = in.readString();
    }

    public static final Creator<AppUpdateContents> CREATOR = new Creator<AppUpdateContents>() {
        @Override
        public AppUpdateContents createFromParcel(Parcel source) {
            return new AppUpdateContents(source);
        }

        @Override
        public AppUpdateContents[] newArray(int size) {
            return new AppUpdateContents[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(useExpId);
    }
}
