/*
 * Parses a server app-detail response into an AppInfo plus the grant code that decides
 * auto-download permission. fromResponse keeps the raw JSON, throws IOException for a null
 * response and NullPointerException when parsing yields no app. It then reads grantCode from the
 * "app" object.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.autodownload;

import com.xiaomi.appuniverse.data.DataParser;
import com.xiaomi.appuniverse.model.AppInfo;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONObject;

public class AppInfoWrapper implements IModel {

    private JSONObject resp;
    /**
     * Stays 0 unless the two-argument constructor or fromResponse sets it.
     */
    protected int authCode = 0;
    protected AppInfo appInfo;

    public AppInfoWrapper() {

    }

    public AppInfoWrapper(AppInfo appInfo, int authCode) {
        this.authCode = authCode;
        this.appInfo = appInfo;
    }

    @Override
    public int authCode() {
        return authCode;
    }

    @Override
    public AppInfo getAppInfo() {
        return appInfo;
    }

    public JSONObject getResponse() {
        return resp;
    }

    @Override
    public AppInfoWrapper fromResponse(JSONObject jMain) throws Exception {
        resp = jMain;
        appInfo = DataParser.getAppDetail(resp);
        if (resp == null) {
            throw new IOException("empty response from server.");
        }
        Objects.requireNonNull(appInfo);
        // optInt yields 0 when grantCode is absent, but getJSONObject throws JSONException when
        // the "app" object itself is missing.
        authCode = resp.getJSONObject("app").optInt("grantCode");
        return this;
    }
}
