// Stand-in for the hybrid (quick app) host SDK (com.miui.hybrid.host): one quick app in a fetch result.
package com.miui.hybrid.host;

import android.os.Parcel;
import android.os.Parcelable;

public class MinaApp implements Parcelable {
    private final String packageName;
    private final String name;

    protected MinaApp(Parcel parcel) {
        packageName = parcel.readString();
        name = parcel.readString();
    }

    public static final Creator<MinaApp> CREATOR = new Creator<MinaApp>() {
        @Override
        public MinaApp createFromParcel(Parcel in) {
            return new MinaApp(in);
        }

        @Override
        public MinaApp[] newArray(int size) {
            return new MinaApp[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(packageName);
        parcel.writeString(name);
    }
}
