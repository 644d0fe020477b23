/*
 * Holds the extra keys and command values used in debug intents. These cover the cmd extra, the
 * push message extra, the push send and click commands, and the commands for cloud config sync,
 * update checks, local push and auto update.
 */
package com.xiaomi.appuniverse.testsupport;

public class DebugConstants {
    public final static String EXTRA_PUSH_MESSAGE = "pushMessage";

    public final static String EXTRA_CMD = "cmd";

    public final static String CMD_SEND_PUSH = "sendPush";
    public final static String CMD_CLICK_PUSH = "clickPush";

    /**
     * 请求同步云端配置
     */
    public final static String CMD_SYNC_CLOUD_CONFIG = "cloudConfig";

    /**
     * 模拟检查更新场景测试
     */
    public final static String CMD_CHECK_UPDATE = "checkUpdate";

    /**
     * 模拟本地push场景测试
     */
    public final static String CMD_ACTIVE_NOTIFICATION = "localPush";

    /**
     * 模拟自动更新流程
     */
    public final static String CMD_AUTO_UPDATE = "autoUpdate";
}
