/*
 * process calls the doRefresh hook, which does nothing here, unless the intent sets "refresh" to
 * false; subclasses override the hook.
 */
package com.xiaomi.appuniverse.testsupport;

import android.content.Intent;

public abstract class RefreshableProcessor extends Processor {
    @Override
    void process(Intent intent) {
        boolean refresh = intent.getBooleanExtra("refresh", true);
        if (refresh) {
            doRefresh();
        }
    }

    protected void doRefresh() {
    }
}
