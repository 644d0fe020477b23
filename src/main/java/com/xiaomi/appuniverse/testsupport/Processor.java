/*
 * Base for test command handlers. Each subclass implements process, and subclasses that read
 * getCmd, such as the push handler, need setCmd called before process.
 */
package com.xiaomi.appuniverse.testsupport;

import android.content.Intent;

public abstract class Processor {
    protected String cmd;
    protected Intent intent;

    public final String getCmd() {
        return cmd;
    }

    public final void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public final void setIntent(Intent intent) {
        this.intent = intent;
    }

    abstract void process(Intent intent);
}
