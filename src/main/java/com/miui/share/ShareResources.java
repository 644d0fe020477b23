package com.miui.share;

import com.xiaomi.appuniverse.R;

/**
 * The string resources of the share package, as the app's R names them.
 */
public final class ShareResources {
    public static final int miuishare_title_more = R.string.miuishare_title_more;
    public static final int miuishare_title_share = R.string.miuishare_title_share;

    private ShareResources() {
    }
}
