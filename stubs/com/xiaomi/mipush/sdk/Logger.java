// Stand-in for the push SDK (com.xiaomi.mipush.sdk): where the push SDK's log lines go; joined to the push
// logger front in the tree (com.xiaomi.channel.commonutils.logger.b).
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.channel.commonutils.logger.b;

public class Logger {
    public static void setLogger(Context context, LoggerInterface logger) {
        b.a(context);
        b.a(logger);
    }
}
