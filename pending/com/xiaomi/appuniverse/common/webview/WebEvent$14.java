package com.xiaomi.appuniverse.common.webview;

import android.content.DialogInterface;

import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;

/**
 * Positive button of a web dialog: stores the remind choice and calls the web callback.
 */
class WebEvent$14 implements DialogInterface.OnClickListener {
    final boolean[] check;
    final String remindKey;
    final boolean showReminder;
    final String successCb;
    final WebEvent webEvent;

    WebEvent$14(WebEvent webEvent, boolean showReminder, String remindKey, boolean[] check, String successCb) {
        this.webEvent = webEvent;
        this.showReminder = showReminder;
        this.remindKey = remindKey;
        this.check = check;
        this.successCb = successCb;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (showReminder) {
            PrefUtils.setBoolean(remindKey, check[0]);
        }
        if (!TextUtils.isEmpty(successCb)) {
            webEvent.sendDataToCallback(successCb, "");
        }
    }
}
