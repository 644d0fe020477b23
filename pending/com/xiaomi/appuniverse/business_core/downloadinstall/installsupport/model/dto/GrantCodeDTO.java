package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.dto;

import com.google.gson.Gson;
import com.google.gson.q.c;

public class GrantCodeDTO {
    @c("grantCode")
    public int grantCode;

    public static GrantCodeDTO restore(String result) {
        return new Gson().a(result, GrantCodeDTO.class);
    }
}
