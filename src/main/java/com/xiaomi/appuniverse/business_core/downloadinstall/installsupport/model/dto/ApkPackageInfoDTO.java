/*
 * Gson-mapped pair of an apk package name and its release key hash, used in white and black lists.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.dto;

import com.google.gson.annotations.SerializedName;

public class ApkPackageInfoDTO {
    @SerializedName(value = "packageName")
    public String packageName;
    @SerializedName(value = "releaseKeyHash")
    public String releaseKeyHash;
}
