package com.xiaomi.appuniverse.business_ui.settings.permission

class MarketPermissionDialog {
    /**
     * These are process-wide, in memory only, and start false in each new process.
     */
    companion object {
        var hasGetInstalledAppDialog = false
        var hasGetInstalledAppPermission = false
    }
}
