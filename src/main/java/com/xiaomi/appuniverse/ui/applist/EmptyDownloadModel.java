/*
 * Model for the download list's empty-state row. It holds whether the list has data and whether a
 * download succeeded, and maps to the download_list_empty layout.
 */
package com.xiaomi.appuniverse.ui.applist;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.ui.recyclerview.IItemModel;

/**
 * 空白页面
 *
 */
public class EmptyDownloadModel implements IItemModel {
    private boolean downloadSuccess;
    private boolean hasData;
    /**
     * Package-private so the empty view can mark the exposure as reported and skip it on later
     * binds.
     */
    boolean repeatPV = false;

    public EmptyDownloadModel(boolean hasData, boolean downloadSuccess) {
        this.hasData = hasData;
        this.downloadSuccess = downloadSuccess;
    }

    public boolean isDownloadSuccess() {
        return downloadSuccess;
    }

    public boolean isHasData() {
        return hasData;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.download_list_empty;
    }
}
