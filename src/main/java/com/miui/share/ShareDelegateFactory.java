package com.miui.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Makes the share target of a share type and runs it. Type 0 is the system share sheet
 * (MoreTarget); the other types name targets of outside share SDKs (the high 16 bits pick the app,
 * the low ones the way of sharing), which are not part of this build: they give no target, so the
 * chooser skips them and launchShare reports them unavailable.
 */
public class ShareDelegateFactory {
    private static final int TYPE_MORE = 0;
    private static final int APP_WECHAT = 1;
    private static final String EXTRA_INTENT_OVERLAY_WECHAT = "com.miui.share.extra.intent_overlay_wechat";

    /**
     * Returns null for a type that has no target here.
     */
    public static ShareTarget create(int type, Bundle extras) {
        if (type == TYPE_MORE) {
            return new MoreTarget(extras);
        }
        return null;
    }

    /**
     * The intent a target of this type shares: for the WeChat types the overlay copy that the
     * caller attached (the one carrying the icon), else the intent itself.
     */
    public static Intent createIntent(int type, Intent intent) {
        if (intent != null && (type >>> 16) == APP_WECHAT) {
            Intent overlay = intent.getParcelableExtra(EXTRA_INTENT_OVERLAY_WECHAT);
            if (overlay != null) {
                return overlay;
            }
        }
        return intent;
    }

    /**
     * Whether a target of this type can share the intent now; the intent may be null when only
     * the availability is asked.
     */
    public static boolean launchShare(int type, Context context, Bundle extras, Intent intent) {
        ShareTarget target = create(type, extras);
        if (target == null) {
            return false;
        }
        target.setContext(context);
        return target.isAvailable(createIntent(type, intent));
    }

    /**
     * Shares the intent through the target of this type; false when there is none or it failed.
     */
    public static boolean dispatchShare(int type, Context context, Bundle extras, Intent intent) {
        ShareTarget target = create(type, extras);
        if (target == null) {
            return false;
        }
        target.setContext(context);
        Intent shareIntent = createIntent(type, intent);
        return target.isAvailable(shareIntent) && target.execute(shareIntent);
    }
}
