// Stand-in for the settings backup SDK (com.xiaomi.settingsdk): what an app implements to back up and restore its settings.
package com.xiaomi.settingsdk.backup;

import android.content.Context;

import com.xiaomi.settingsdk.backup.data.DataPackage;

public interface ICloudBackup {
    int getCurrentVersion(Context context);

    void onBackupSettings(Context context, DataPackage dataPackage);

    void onRestoreSettings(Context context, DataPackage dataPackage, int oldVerCode);
}
