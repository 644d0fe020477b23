/*
 * A model parses itself from a JSON response and exposes the app info and auth code that
 * presenters read.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.autodownload;

import com.xiaomi.appuniverse.model.AppInfo;

import org.json.JSONObject;

/**
 * 业务模型
 */
public interface IModel {
    IModel fromResponse(JSONObject jsonObj) throws Exception;

    int authCode();

    AppInfo getAppInfo();
}
