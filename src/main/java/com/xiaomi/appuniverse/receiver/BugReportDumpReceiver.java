package com.xiaomi.appuniverse.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.appuniverse.data.KeepAliveService;

public class BugReportDumpReceiver extends BroadcastReceiver {
    /**
     * The intent is not inspected; every delivery starts a hold of 5 × 60 × 1000 = 300 000 ms.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // keep the process alive for five minutes while the bug report is dumped
        KeepAliveService.acquire("waitBugReportDump", 5 * 60 * 1000L);
    }
}
