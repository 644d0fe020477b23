/*
 * Points the app at a test server from a debug intent. The int extra "server" stores a staging
 * mode in preferences. The "host" extra stores a custom host, or with the value "default" removes
 * it. Each applied change re-runs Constants.configServerEnvironment, and the server is applied
 * before the host.
 */
package com.xiaomi.appuniverse.testsupport;

import android.content.Intent;

import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;

public class HostConfigProcessor extends Processor {

    /**
     * 测试人员配置专用host<br>
     * 传入 default 时清空已配置的host
     *
     * @param host 自定义主机as 10.2.3.4
     */
    private void configHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return;
        }
        if (TextUtils.equals(host, "default")) {
            //清空
            PrefUtils.remove("pref_key_host");
        } else {
            PrefUtils.setString("pref_key_host", host);
        }
        Constants.configServerEnvironment();
    }


    /**
     * 配置服务器环境<br>
     *
     * @param index 服务器环境，取值 0 ~ 3，其他值忽略
     */
    private void configServer(int index) {
        switch (index) {
            case 0:
            case 1:
            case 2:
            case 3:
                PrefUtils.setString("pref_key_staging_mode", Integer.toString(index));
                Constants.configServerEnvironment();
                break;
        }
    }

    @Override
    void process(Intent intent) {
        // A missing "server" extra gives -1, which configServer ignores, so a host can be set on
        // its own.
        configServer(ExtraParser.getIntFromIntent(intent, "server", -1));
        configHost(ExtraParser.getStringFromIntent(intent, "host"));
    }

}
