package com.xiaomi.appuniverse.data;

import com.xiaomi.appuniverse.model.AppInfo;

/**
 *可绑定 AppInfo 对象的接口
 */

public interface AppInfoBindable {

    /**
     * 取得 AppInfo.
     *
     * @return AppInfo.
     */
   AppInfo getAppInfo();

    /**
     * 重新绑定 AppInfo.
     *
     * @param appInfo AppInfo.
     */
    void rebind(AppInfo appInfo);

    void unbind();
}
