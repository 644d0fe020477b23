// Stand-in for the market SDK (com.market.pm.api): binds the system market app's install service.
package com.market.pm.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import market.install.service.MarketService;

class MarketServiceProvider {
    static final String ACTION_INSTALL = "com.xiaomi.market.action.INSTALL";
    private static final long BIND_TIMEOUT_SECONDS = 10;

    /**
     * Binds the install service of the market app (MarketConstants.marketPackageName) and waits for
     * it; throws when the device has no such service or it does not connect in time. Call off the
     * main thread.
     */
    static MarketService getService(Context context) throws ComponentNotFoundException {
        Intent intent = new Intent(ACTION_INSTALL).setPackage(MarketConstants.marketPackageName);
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            throw new ComponentNotFoundException("no install service in " + MarketConstants.marketPackageName);
        }
        final CountDownLatch connected = new CountDownLatch(1);
        final IBinder[] binder = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Context appContext = context.getApplicationContext();
        if (!appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new ComponentNotFoundException("can't bind " + intent);
        }
        try {
            connected.await(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (binder[0] == null) {
            appContext.unbindService(connection);
            throw new ComponentNotFoundException("install service did not connect");
        }
        return MarketService.InstallStub.asInterface(binder[0]);
    }
}
