/*
 * Shows a short custom toast near the bottom of the screen that pairs the given message with a
 * fixed storage-tip icon taken from the storage_tip_toast layout.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.nospace;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.TextUtils;

public class NoSpaceToast {
    public static void showToast(Context context, String message) {
        Toast toast = new Toast(context);
        // A null or empty message shows nothing, and the Toast built above is never shown.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // The string "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE, and the
        // layout is inflated with no parent because setView attaches it.
        View view = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.storage_tip_toast, null);
        ((TextView) view.findViewById(R.id.storage_tip_uninstall_toast_msg)).setText(message);
        ((ImageView) view.findViewById(R.id.storage_tip_uninstall_icon)).setImageResource(R.drawable.storage_tip_uninstall_success_icon);
        toast.setView(view);
        // Raised 200 px from the bottom edge.
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 200);
        toast.show();
    }
}
