// Stand-in for the push SDK (com.xiaomi.mipush.sdk): the result of a command such as "register".
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushCommandMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String command;
    private final long resultCode;
    private final String reason;

    public MiPushCommandMessage(String command, long resultCode, String reason) {
        this.command = command;
        this.resultCode = resultCode;
        this.reason = reason;
    }

    public String getCommand() { return command; }
    /** 0 when the command succeeded. */
    public long getResultCode() { return resultCode; }
    public String getReason() { return reason; }
}
