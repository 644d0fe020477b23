package com.xiaomi.appuniverse.common.webview;

import android.content.DialogInterface;

import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;

/**
 * Negative button of a web dialog: stores the remind choice and calls the web callback.
 */
class WebEvent$15 implements DialogInterface.OnClickListener {
    final String cancelCb;
    final boolean[] check;
    final String remindKey;
    final boolean showReminder;
    final WebEvent webEvent;

    WebEvent$15(
        WebEvent webEvent,
        boolean showReminder,
        String remindKey,
        boolean[] check,
        String cancelCb) {
        this.webEvent = webEvent;
        this.showReminder = showReminder;
        this.remindKey = remindKey;
        this.check = check;
        this.cancelCb = cancelCb;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (showReminder) {
            PrefUtils.setBoolean(remindKey, check[0]);
        }
        if (!TextUtils.isEmpty(cancelCb)) {
            webEvent.sendDataToCallback(cancelCb, "");
        }
    }
}
