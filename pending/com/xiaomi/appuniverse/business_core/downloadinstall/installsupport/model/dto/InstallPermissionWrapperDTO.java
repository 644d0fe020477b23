package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.dto;

import com.google.gson.Gson;
import com.google.gson.q.c;

public class InstallPermissionWrapperDTO {
    @c(value = "host")
    public String host;
    @c(value = "installPermission")
    public InstallPermissionDTO installPermission;

    public static InstallPermissionWrapperDTO restore(String responseJson) {
        return new Gson().a(responseJson, InstallPermissionWrapperDTO.class);
    }
}
