package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.dto;

import com.google.gson.q.c;

public class ApkPackageInfoDTO {
    @c(value = "packageName")
    public String packageName;
    @c(value = "releaseKeyHash")
    public String releaseKeyHash;
}
