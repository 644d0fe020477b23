/*
 * Holds mini-card behaviour switches read once from a Bundle: start download at once, close after
 * download or after opening details, and cancel on outside touch. The fields are final, so one
 * instance never changes after it is built.
 */
package com.xiaomi.appuniverse.ui.minicard;

import android.os.Bundle;

public class ViewControl {
    private final boolean cancelOutside;
    private final boolean mCloseWhenDownload;
    private final boolean mCloseWhenOpenDetail;
    private final boolean mStartDownloadImmediately;

    /**
     * Bundle.getBoolean returns false for any missing key, so an empty Bundle turns every switch
     * off.
     */
    public ViewControl(Bundle bundle) {
        this.mStartDownloadImmediately = bundle.getBoolean("startDownload");
        this.mCloseWhenDownload = bundle.getBoolean("finishWhenDownload");
        this.mCloseWhenOpenDetail = bundle.getBoolean("finishWhenOpen");
        this.cancelOutside = bundle.getBoolean("cancelOutside");
    }

    public boolean isCancelOutside() {
        return this.cancelOutside;
    }

    public boolean isCloseWhenDownload() {
        return this.mCloseWhenDownload;
    }

    public boolean isCloseWhenOpenDetail() {
        return this.mCloseWhenOpenDetail;
    }

    public boolean isStartDownloadImmediately() {
        return this.mStartDownloadImmediately;
    }
}
