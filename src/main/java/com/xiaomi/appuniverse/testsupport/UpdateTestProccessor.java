/*
 * Clears the stored pending-update notification time, then starts CheckUpdateService with
 * force_check set. updateSource is testAutoUpdate for cmd "autoUpdate" and testCheckUpdate for any
 * other cmd. The incoming intent is replaced, so none of its extras reach the service.
 */
package com.xiaomi.appuniverse.testsupport;

import android.content.Intent;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.update.auto.CheckUpdateService;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;

public class UpdateTestProccessor extends Processor {
    @Override
    void process(Intent intent) {
        PrefUtils.remove("pending_update_notification_last_show_time");
        intent = new Intent(AppGlobals.getContext(), CheckUpdateService.class);
        intent.setPackage(AppGlobals.getPkgName());
        if (TextUtils.equals(getCmd(), "autoUpdate")) {
            intent.putExtra("updateSource", "testAutoUpdate");
        } else {
            intent.putExtra("updateSource", "testCheckUpdate");
        }
        intent.putExtra("force_check", true);
        AppGlobals.startService(intent);
    }
}
