/*
 * Holds a detail-page URI and a RefInfo for a mini card, and tags both with the card type and
 * source. The URI is tagged with landing page "detail" and the RefInfo with "minicard". Since Uri
 * is immutable, each change rebuilds mUri, so callers should read getData after the changes.
 */
package com.xiaomi.appuniverse.ui.minicard;

import android.net.Uri;

import com.xiaomi.appuniverse.model.RefInfo;

public class MinicardExtController {

    private Uri mUri;
    private final RefInfo mRefInfo;

    public MinicardExtController(Uri uri, RefInfo refInfo) {
        super();
        this.mUri = uri;
        this.mRefInfo = refInfo;
    }

    public void appendMinicardTypeAndSource(String minicardType, String source) {
        if (mUri != null) {
            mUri = mUri.buildUpon()
                    .appendQueryParameter("ext_apm_minicardType", minicardType)
                    .appendQueryParameter("ext_apm_source", source)
                    .appendQueryParameter("ext_apm_landingPageType", "detail")
                    .build();
        }
        if (mRefInfo != null) {
            mRefInfo.addExtraParam("ext_apm_minicardType", minicardType)
                    .addExtraParam("ext_apm_source", source)
                    .addExtraParam("ext_apm_landingPageType", "minicard");
        }
    }

    public Uri getData() {
        return mUri;
    }

    public RefInfo getRefInfo() {
        return mRefInfo;
    }

    public void tryDeleteStartDownloadFromData() {
        if (mUri != null) {
            boolean startDownload = mUri.getBooleanQueryParameter("startDownload", false);
            if (startDownload) {
                // Removes the literal text "startDownload=true" from the URI string. For example,
                // "?a=1&startDownload=true" becomes "?a=1&".
                mUri = Uri.parse(mUri.toString().replace("startDownload=true", ""));
            }
        }
    }
}
