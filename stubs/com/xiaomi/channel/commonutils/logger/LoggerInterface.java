// Stand-in for the push SDK's logger interface (com.xiaomi.channel.commonutils.logger): where push log lines go.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void setTag(String tag);

    void log(String content);

    void log(String content, Throwable t);
}
