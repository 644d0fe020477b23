/*
 * Gson mapping of a full response with a host string and a nested installPermission object, parsed
 * in one step from the raw JSON text.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.dto;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class InstallPermissionWrapperDTO {
    @SerializedName(value = "host")
    public String host;
    @SerializedName(value = "installPermission")
    public InstallPermissionDTO installPermission;

    public static InstallPermissionWrapperDTO restore(String responseJson) {
        return new Gson().fromJson(responseJson, InstallPermissionWrapperDTO.class);
    }
}
