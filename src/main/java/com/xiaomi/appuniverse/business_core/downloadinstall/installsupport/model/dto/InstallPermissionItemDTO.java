/*
 * One caller's rule from the permission value: caller package and key hash, an allow-all flag, and
 * white and black lists of apks; restore maps one JSON object with Gson, leaving absent lists
 * null.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.dto;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InstallPermissionItemDTO {
    @SerializedName("callerPackageName")
    public String callerPackageName;
    @SerializedName("callerReleaseKeyHash")
    public String callerReleaseKeyHash;
    @SerializedName("allowAll")
    public boolean allowAll;
    @SerializedName("whiteList")
    public List<ApkPackageInfoDTO> whiteList;
    @SerializedName("blackList")
    public List<ApkPackageInfoDTO> blackList;

    public static InstallPermissionItemDTO restore(String value) {
        return new Gson().fromJson(value, InstallPermissionItemDTO.class);
    }
}
