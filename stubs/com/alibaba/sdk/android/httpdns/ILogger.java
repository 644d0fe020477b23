// Stand-in for the Aliyun HTTPDNS SDK (com.alibaba.sdk.android.httpdns): receives the SDK's log lines.
package com.alibaba.sdk.android.httpdns;

public interface ILogger {
    void log(String message);
}
