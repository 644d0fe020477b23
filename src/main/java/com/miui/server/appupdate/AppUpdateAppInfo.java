/*
 * Carries one app's update details across a binder call. The parcel constructor reads the fields
 * back in exactly the order writeToParcel writes them, and CREATOR is what Parcel uses to rebuild
 * an object on the receiving side. The two sizes are private and are set only through their
 * setters, so they travel in the parcel but are not read in this class.
 */
package com.miui.server.appupdate;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One updatable app as the system update service shows it: name, version, icon url, change log and
 * the full and diff download sizes in bytes.
 */
public class AppUpdateAppInfo implements Parcelable {

    public String packageName;
    public String appName;
    public String versionName;
    public int versionCode;
    public String icon;
    public String desc;
    private long fullSize;
    private long diffSize;

    public AppUpdateAppInfo() {
    }

    /**
     * Must read field for field in writeToParcel's order; swapping two reads of the same type
     * would silently mix values, for example appName with versionName.
     */
    protected AppUpdateAppInfo(Parcel in) {
        packageName = in.readString();
        appName = in.readString();
        versionName = in.readString();
        versionCode = in.readInt();
        icon = in.readString();
        desc = in.readString();
        fullSize = in.readLong();
        diffSize = in.readLong();
    }

    public static final Creator<AppUpdateAppInfo> CREATOR = new Creator<AppUpdateAppInfo>() {
        @Override
        public AppUpdateAppInfo createFromParcel(Parcel source) {
            return new AppUpdateAppInfo(source);
        }

        @Override
        public AppUpdateAppInfo[] newArray(int size) {
            return new AppUpdateAppInfo[size];
        }
    };

    public void setFullSize(long fullSize) {
        this.fullSize = fullSize;
    }

    public void setDiffSize(long diffSize) {
        this.diffSize = diffSize;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds only strings and numbers, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(appName);
        dest.writeString(versionName);
        dest.writeInt(versionCode);
        dest.writeString(icon);
        dest.writeString(desc);
        // fullSize comes before diffSize here and in the constructor; both are 8-byte longs.
        dest.writeLong(fullSize);
        dest.writeLong(diffSize);
    }
}
