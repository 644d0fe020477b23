/*
 * Triggers the self-update check from a test intent. The parent first clears
 * lastCheckSelfUpdateTime unless refresh is false. The source extra then picks how the check
 * starts: empty or "job" runs it through JobSchedulerProccessor, "screenoff" calls
 * tryStartSelfUpdate, and "test" starts SelfUpdateService with force_check. Any other source only
 * does the reset.
 */
package com.xiaomi.appuniverse.testsupport;

import android.content.Intent;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.update.self.SelfUpdateService;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;

public class SelfUpdateServiceProcessor extends RefreshableProcessor {
    @Override
    protected void doRefresh() {
        PrefUtils.remove("lastCheckSelfUpdateTime", PrefUtils.PrefFile.SELF_UPDATE);
    }

    @Override
    void process(Intent intent) {
        super.process(intent);
        String source = ExtraParser.getStringFromIntent(intent, "source");
        if (TextUtils.isEmpty(source) || TextUtils.equals(source, "job")) {
            new JobSchedulerProccessor(SelfUpdateService.class).process(intent);
        } else if (TextUtils.equals(source, "screenoff")) {
            SelfUpdateService.tryStartSelfUpdate("screen_off");
        } else if (TextUtils.equals(source, "test")) {
            Intent service = new Intent(AppGlobals.getContext(), SelfUpdateService.class);
            service.putExtra("force_check", true);
            AppGlobals.startService(service);
        }
    }
}
