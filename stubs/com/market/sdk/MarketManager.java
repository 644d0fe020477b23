// Stand-in for the market SDK (com.market.sdk): entry to the system market app's services (install, float card).
package com.market.sdk;

import android.net.Uri;

import com.market.pm.api.ComponentNotFoundException;
import com.market.pm.api.InstallCallback;
import com.market.pm.api.MarketInstaller;
import com.market.sdk.utils.AppGlobal;

public class MarketManager {
    private static final MarketManager sInstance = new MarketManager();
    private final FloatCardManager mFloatCardManager = new FloatCardManager();

    public static MarketManager getManager() {
        return sInstance;
    }

    public FloatCardManager getFloatCardManager() {
        return mFloatCardManager;
    }

    /** Hands the package at uri to the market app's install service; the result reaches callback. */
    public void installPackage(Uri uri, String ref, String clientId, String nonce, String signature,
                               InstallCallback callback) throws ComponentNotFoundException {
        MarketInstaller installer = new MarketInstaller(AppGlobal.getContext());
        installer.setCallback(callback);
        installer.installPackage(uri, ref, clientId, nonce, signature);
    }
}
