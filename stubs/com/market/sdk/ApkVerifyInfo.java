// Stand-in for the market SDK's apk verification result (com.market.sdk): what the store's server answers about an
// apk another app is about to install, handed back to that app over the market service's binder.
package com.market.sdk;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class ApkVerifyInfo implements Parcelable {
    public int status;
    public String versionName;
    public int versionCode;
    public long updateTime;
    public String updateLog;
    public long nonce;
    public long timeStamp;
    public String appId;
    /** Names a verification still running on the server, to ask for its result later. */
    public String token;
    /** Opens the app's page in the store. */
    public Intent intent;
    public boolean fullScan;

    public ApkVerifyInfo() {
    }

    protected ApkVerifyInfo(Parcel in) {
        status = in.readInt();
        versionName = in.readString();
        versionCode = in.readInt();
        updateTime = in.readLong();
        updateLog = in.readString();
        nonce = in.readLong();
        timeStamp = in.readLong();
        appId = in.readString();
        token = in.readString();
        intent = in.readParcelable(Intent.class.getClassLoader());
        fullScan = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeString(versionName);
        dest.writeInt(versionCode);
        dest.writeLong(updateTime);
        dest.writeString(updateLog);
        dest.writeLong(nonce);
        dest.writeLong(timeStamp);
        dest.writeString(appId);
        dest.writeString(token);
        dest.writeParcelable(intent, flags);
        dest.writeInt(fullScan ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ApkVerifyInfo> CREATOR = new Creator<ApkVerifyInfo>() {
        @Override
        public ApkVerifyInfo createFromParcel(Parcel in) {
            return new ApkVerifyInfo(in);
        }

        @Override
        public ApkVerifyInfo[] newArray(int size) {
            return new ApkVerifyInfo[size];
        }
    };
}
