package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.dto;

import com.google.gson.Gson;
import com.google.gson.q.c;

import java.util.List;

public class InstallPermissionItemDTO {
    @c("callerPackageName")
    public String callerPackageName;
    @c("callerReleaseKeyHash")
    public String callerReleaseKeyHash;
    @c("allowAll")
    public boolean allowAll;
    @c("whiteList")
    public List<ApkPackageInfoDTO> whiteList;
    @c("blackList")
    public List<ApkPackageInfoDTO> blackList;

    public static InstallPermissionItemDTO restore(String value) {
        return new Gson().a(value, InstallPermissionItemDTO.class);
    }
}
