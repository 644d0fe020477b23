/*
 * Sends a package install request to the market's remote service. A caller creates the installer
 * with a context, optionally sets a callback, then calls installPackage. That method gets the
 * service through MarketServiceProvider and packs the caller's reference, client id, nonce,
 * signature and own package name into a Bundle. It then hands the URI, the bundle and a
 * MarketInstallObserver wrapping the callback to the service.
 */
package com.market.pm.api;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import market.install.service.MarketService;

public class MarketInstaller implements MarketConstants {

    private final Context context;
    /**
     * Read at each installPackage call, so a callback set later applies only to later installs; it
     * is null if setCallback was never called.
     */
    private InstallCallback callback;

    public MarketInstaller(Context context) {
        this.context = context;
    }

    public void setCallback(InstallCallback callback) {
        this.callback = callback;
    }

    /**
     * A null uri is rejected before the service is looked up; the other string arguments are
     * stored as given, null included.
     */
    public void installPackage(Uri uri, String ref, String clientId, String nonce, String signature) throws ComponentNotFoundException {
        if (uri == null) {
            throw new IllegalStateException("uri must not be null.");
        }

        // Obtained on each call rather than cached in a field.
        MarketService marketService = MarketServiceProvider.getService(context);

        Bundle params = new Bundle();
        params.putString("extra_ref", ref);
        params.putString("extra_app_client_id", clientId);
        params.putString("extra_nonce", nonce);
        params.putString("extra_app_signature", signature);
        // The caller's own package name is added to every request.
        params.putString("extra_caller_package_name", context.getPackageName());
        try {
            // A RemoteException is caught and dropped; install outcomes come back only through the
            // observer wrapping the callback.
            marketService.installPackage(uri, new MarketInstallObserver(callback), params);
        } catch (RemoteException ignore) {
        }
    }


}
