/*
 * Parses a JSON reply holding one grantCode; a missing key leaves the field at 0, which is
 * GRANT_IGNORE.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.dto;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class GrantCodeDTO {
    @SerializedName("grantCode")
    public int grantCode;

    public static GrantCodeDTO restore(String result) {
        return new Gson().fromJson(result, GrantCodeDTO.class);
    }
}
