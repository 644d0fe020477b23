// Stand-in for the KCG download engine SDK (obfuscated i.i.a.* in the callers): how the engine is started.
package com.ksyun.pp.kcg;

public class KcgConfig {
    private String mCustomId;
    private String mAppVersion;
    private int mConsoleLogMask;
    private int mFileLogMask;
    private String mLogPath;

    public void setCustomId(String customId) { mCustomId = customId; }
    public void setAppVersion(String appVersion) { mAppVersion = appVersion; }
    public void setConsoleLogMask(int mask) { mConsoleLogMask = mask; }
    public void setFileLogMask(int mask) { mFileLogMask = mask; }
    public void setLogPath(String logPath) { mLogPath = logPath; }

    /** The engine's start parameters, as a query string. */
    String toParams() {
        return "custom_id=" + mCustomId + "&app_version=" + mAppVersion + "&console_log=" + mConsoleLogMask
                + "&file_log=" + mFileLogMask + (mLogPath != null ? "&log_path=" + mLogPath : "");
    }
}
