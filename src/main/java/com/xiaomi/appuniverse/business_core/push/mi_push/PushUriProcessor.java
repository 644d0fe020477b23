/*
 * Acts on URI extras from a push. A service URI ("s_uri", with an optional target package "s_pkg")
 * starts a service, and an activity URI ("a_uri") is parsed into an intent and launched. Both
 * handlers run for every message, the service one first. Each catches its own exceptions, so a
 * failure in one does not stop the other.
 */
package com.xiaomi.appuniverse.business_core.push.mi_push;

import android.content.Intent;
import android.net.Uri;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.push.mi_push.base.PushMessageProcessor;
import com.xiaomi.appuniverse.util.ActivityUtil;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UriUtils;

public class PushUriProcessor extends PushMessageProcessor {
    static final String SERVICE_URI = "s_uri";
    static final String SERVICE_PKG = "s_pkg";
    static final String ACTIVITY_URI = "a_uri";
    private static final String TAG = "PushUriProcessor";

    private void handleActivityUri(String activityUri) {
        try {
            // UriUtils.appendParameterIfMissing is asked to add ref=push before parsing.
            activityUri = UriUtils.appendParameterIfMissing(activityUri, "ref", "push");
            // Accepts both intent: and android-app: URIs; parse or launch failures go to
            // ExceptionUtils.throwExceptionIfDebug.
            Intent intent = Intent.parseUri(activityUri, Intent.URI_INTENT_SCHEME | Intent.URI_ANDROID_APP_SCHEME);
            ActivityUtil.tryStartActivityWithCurrActivity(intent);
        } catch (Exception e) {
            ExceptionUtils.throwExceptionIfDebug(e);
        }
    }

    private void handleServiceUri(String serviceUri, String servicePkg) {
        try {
            Uri uri = Uri.parse(serviceUri);
            Intent intent = new Intent();
            intent.setData(uri);
            // Without "s_pkg", the service intent's package falls back to AppGlobals.getPkgName().
            intent.setPackage(TextUtils.isEmpty(servicePkg) ? AppGlobals.getPkgName() : servicePkg);
            AppGlobals.startService(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void processMessage() {
        String serviceUri = extras.get(SERVICE_URI);
        String servicePkg = extras.get(SERVICE_PKG);
        String activityUri = extras.get(ACTIVITY_URI);

        handleServiceUri(serviceUri, servicePkg);

        handleActivityUri(activityUri);
    }
}
