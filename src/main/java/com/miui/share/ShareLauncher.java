/*
 * Static entry points for sharing: dispatchShare and launchShare pass the target type with the
 * context, bundle and intent to ShareDelegateFactory and return its result, while showChooser
 * opens the share chooser dialog.
 */
package com.miui.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miui.share.chooser.ShareChooserManager;

public class ShareLauncher {
    public static boolean dispatchShare(Context context, Intent intent, Bundle bundle, int targetType) {
        return ShareDelegateFactory.dispatchShare(targetType, context, bundle, intent);
    }

    public static boolean launchShare(Context context, Intent intent, Bundle bundle, int targetType) {
        return ShareDelegateFactory.launchShare(targetType, context, bundle, intent);
    }

    public static boolean showChooser(Activity activity, Intent intent, Bundle bundle, InnerClickListener callback) {
        // A null or finishing activity returns false without showing the dialog.
        if (activity != null && !activity.isFinishing()) {
            ShareChooserManager.showShareChooserDialog(activity, intent, bundle, callback);
            return true;
        } else {
            return false;
        }
    }
}
