/*
 * Zone activity that never changes its task title or icon in Recents; otherwise it is the same as
 * CommonZoneActivity.
 */
package com.xiaomi.appuniverse.business_ui.zone;

import android.content.Intent;

public class CommonZoneActivityInner extends CommonZoneActivity {
    @Override
    protected void setupTaskDesc(Intent intent) {
        // Do nothing.
    }
}
