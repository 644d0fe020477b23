/*
 * Local full-backup agent that reuses MarketCloudBackupImpl through SettingsBackupHelper.
 * onFullBackup writes the settings to the given descriptor, and onDataRestore reads them back.
 * Restore runs only when the backup's version equals LOCAL_BACKUP_VERSION; other versions restore
 * nothing but still return 0.
 */
package com.xiaomi.appuniverse.business_core.settings_cloud_backup;

import android.os.ParcelFileDescriptor;

import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.settingsdk.backup.SettingsBackupHelper;

import java.io.IOException;

import miui.app.backup.BackupMeta;
import miui.app.backup.FullBackupAgent;

public class MarketLocalBackupAgent extends FullBackupAgent {


    private final String TAG  = "MarketLocalBackupAgent";
    private final int LOCAL_BACKUP_VERSION = 1;

    public MarketLocalBackupAgent() {

    }

    /**
     * Every feature id gets the same version.
     */
    protected int getVersion(int feature)
    {
        return LOCAL_BACKUP_VERSION;
    }

    @Override
    protected int onAttachRestore(BackupMeta meta, ParcelFileDescriptor data,String cacheDir) throws IOException
    {
        return super.onAttachRestore(meta, data,cacheDir);
    }

    protected int onDataRestore(BackupMeta meta, ParcelFileDescriptor data) throws IOException
    {
        if (meta == null)
        {
            // A missing meta returns 1 instead of 0, and nothing is read from data.
            return 1;
        }
        if (meta.getVersion() == LOCAL_BACKUP_VERSION)
        {
            Log.d(TAG,"onDataRestore : LOCAL_BACKUP_VERSION = " + LOCAL_BACKUP_VERSION);
            SettingsBackupHelper.restoreSettings(getApplicationContext(), data,new MarketCloudBackupImpl());
        }
        return 0;
    }

    protected int onFullBackup(ParcelFileDescriptor data, int featureID) throws IOException
    {
        Log.d(TAG,"onFullBackup : featureId = "+featureID);
        // MarketCloudBackupImpl keeps no instance fields, so a fresh instance on each call behaves
        // the same.
        SettingsBackupHelper.backupSettings(getApplicationContext(), data, new MarketCloudBackupImpl());
        return 0;
    }


    @Override
    protected int onRestoreEnd(BackupMeta meta) throws IOException {
        return super.onRestoreEnd(meta);
    }

}
