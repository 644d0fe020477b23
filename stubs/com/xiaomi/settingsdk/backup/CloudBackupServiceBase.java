// Stand-in for the settings backup SDK (com.xiaomi.settingsdk): the service the system cloud backup binds to.
// This device has no cloud backup, so nothing binds and no backup is pushed or pulled.
package com.xiaomi.settingsdk.backup;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class CloudBackupServiceBase extends Service {

    protected abstract ICloudBackup getBackupImpl();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
