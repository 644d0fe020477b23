package com.xiaomi.appuniverse.ui;

import android.graphics.Bitmap;

/**
 * A fragment that stands for a whole page: its title and icon head the page.
 */
public interface IPageFragment {

    interface PageIconLoadCallback {
        void onPageIconLoaded(Bitmap icon);
    }

    String getPageTitle();

    boolean isZonePage();

    /**
     * @return the icon at hand now, or null; the callback gets one loaded later.
     */
    Bitmap getPageIcon(PageIconLoadCallback callback);
}
