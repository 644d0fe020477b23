/*
 * Backup service that creates a new MarketCloudBackupImpl each time the base class asks for its
 * implementation.
 */
package com.xiaomi.appuniverse.business_core.settings_cloud_backup;

import com.xiaomi.settingsdk.backup.CloudBackupServiceBase;
import com.xiaomi.settingsdk.backup.ICloudBackup;

public class MarketCloudBackupService extends CloudBackupServiceBase {

    @Override
    protected ICloudBackup getBackupImpl() { return new MarketCloudBackupImpl(); }

}
