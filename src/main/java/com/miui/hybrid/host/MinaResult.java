/*
 * Parcelable result of an app fetch, made of a result code, a message and a list of MinaApp
 * entries. Fields are written and read in the same order: code, then message, then typed list.
 * CREATOR builds instances from a parcel through the protected constructor, as AppFetchCallback's
 * stub does when decoding a result.
 */
package com.miui.hybrid.host;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 应用获取的结果
 */
public class MinaResult implements Parcelable {

    private int resultCode;
    private String message;
    private List<MinaApp> apps;

    /**
     * Order must match writeToParcel field for field.
     */
    public void readFromParcel(Parcel parcel) {
        this.resultCode = parcel.readInt();
        this.message = parcel.readString();
        this.apps = parcel.createTypedArrayList(MinaApp.CREATOR);
    }

    public static final Creator<MinaResult> CREATOR =
            new Creator<MinaResult>() {
                public MinaResult createFromParcel(Parcel in) {
                    return new MinaResult(in);
                }

                public MinaResult[] newArray(int size) {
                    return new MinaResult[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(resultCode);
        parcel.writeString(message);
        parcel.writeTypedList(apps);
    }

    protected MinaResult(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Creates an empty result with code 0 and a null message and list.
     */
    public MinaResult() {
    }
}
