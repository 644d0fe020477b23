/*
 * Integer codes for how an app is installed: a normal install, an incremental patch update, or a
 * normal full update.
 */
package com.xiaomi.appuniverse.model;

public class AppInstallMode {

    /**
     * 常规安装模式
     */
    public static final int INSTALL_MODE_NORMAL = 0;

    /**
     * 增量更新模式
     */
    public static final int INSTALL_MODE_DIFF_UPDATE = 1;

    /**
     * 常规更新模式
     */
    public static final int INSTALL_MODE_NORMAL_UPDATE = 2;
}
