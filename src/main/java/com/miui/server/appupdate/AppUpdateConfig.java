package com.miui.server.appupdate;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The app-update settings that the store reads from its server config ("appUpdateService") and
 * hands to the system update service through IAppUpdateServiceFM.updateConfig. The store itself
 * reads none of its values, so it carries no fields of its own.
 */
public class AppUpdateConfig implements Parcelable {

    public static final Creator<AppUpdateConfig> CREATOR = new Creator<AppUpdateConfig>() {
        @Override
        public AppUpdateConfig createFromParcel(Parcel source) {
            return new AppUpdateConfig();
        }

        @Override
        public AppUpdateConfig[] newArray(int size) {
            return new AppUpdateConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
