/*
 * Adds the Uri of the package file to the shared install settings, with a setter that returns this
 * for chaining.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.install;

import android.net.Uri;

public class LegacyParams extends InstallParams<LegacyParams> {

    protected Uri uri;

    public Uri getUri() {
        return uri;
    }

    public LegacyParams setUri(Uri uri) {
        this.uri = uri;
        return this;
    }
}
