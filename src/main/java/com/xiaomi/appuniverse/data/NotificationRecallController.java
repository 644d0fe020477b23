/*
 * Decides whether to prompt the user to turn app notifications back on, and opens the system
 * notification settings for this package. tryShowDialog builds a throwaway controller and runs the
 * checks in order: notifications blocked, a per-mode rule, the client config switch, then a
 * cool-down kept in preferences. A passing check records time and count for the next cool-down,
 * while MODE_FORCE skips the last two checks and opens settings at once. RecallFragment is the
 * dialog and reads its mode from its arguments.
 */
package com.xiaomi.appuniverse.data;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.compat.AppOpsManagerCompat;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.HashMap;

public class NotificationRecallController {

    private static final String TAG = "NotificationRecallController";

    /**
     * The mode picks the extra check: UPDATE needs visible app updates, EXIT needs the page ref
     * com.miui.home, FORCE opens settings directly.
     */
    public static final int MODE_UPDATE = 0;
    public static final int MODE_EXIT = 1;
    public static final int MODE_FORCE = 2;

    private static final String ARG_MODE = "recall_mode";

    private static final String KEY_LAST_TIME = "notification_recall_time";
    private static final String KEY_COUNT = "notification_recall_count";

    /**
     * The gap is one week until the stored count exceeds SLOW_DOWN_COUNT_THRESHOLD, then 30 days.
     */
    private static final long INTERVAL = DateUtils.WEEK_IN_MILLIS;
    private static final long SLOW_DOWN_INTERVAL = 30 * DateUtils.DAY_IN_MILLIS;
    private static final int SLOW_DOWN_COUNT_THRESHOLD = 3;

    private static final String NOTIFICATION_RECALL_REF = "notificationPer_popup";
    private static final String NOTIFICATION_RECALL_TYPE = "notificationRecall_type";
    private static final String NOTIFICATION_RECALL_SUCCESS = "notificationRecall_success";

    private BaseActivity mActivity;
    private int mMode;

    private NotificationRecallController(BaseActivity activity, int mode) {
        this.mActivity = activity;
        this.mMode = mode;
    }

    /**
     * Returns true only when every check passes, and then writes the cool-down record first, so an
     * immediate second call is in cool-down. A mode value outside the three falls through the
     * switch to the common checks. MODE_FORCE returns true without writing the record.
     */
    private boolean checkAndTryShowDialog() {
        if (!isNotificationBlocked()) {
            Log.i(TAG, "Notification permission switch is on ");
            return false;
        }

        switch (this.mMode) {
            case MODE_FORCE:
                launchPreference(mActivity, mMode);
                Log.i(TAG, "Force launch Preference");
                return true;
            case MODE_EXIT:
                if (!TextUtils.equals(this.mActivity.getPageRef(), "com.miui.home")) {
                    Log.i(TAG, "PageRef is not com.miui.home");
                    return false;
                }
                break;
            case MODE_UPDATE:
                if(!LocalAppManager.getManager().hasVisibleUpdateApps()) {
                    Log.i(TAG, "No visible update apps");
                    return false;
                }
                break;
        }

        if (!ClientConfig.get().isNotificationRecallEnabled()) {
            Log.i(TAG, "!isNotificationRecallEnabled");
            return false;
        }

        if (isInCoolDown()) {
            Log.i(TAG, "isInCoolDown");
            return false;
        }

        recordForCoolDown();

        return true;
    }

    /**
     * Example: with a count of 2 and the last prompt 8 days ago it is free (8 ≥ 7 days); with a
     * count of 4 and the last prompt 10 days ago it is still cooling (10 < 30).
     */
    private boolean isInCoolDown() {
        final long current = System.currentTimeMillis();
        final long lastTime = PrefUtils.getLong(KEY_LAST_TIME);
        final int count = PrefUtils.getInt(KEY_COUNT);

        if (count <= SLOW_DOWN_COUNT_THRESHOLD) {
            if (current - lastTime < INTERVAL) {
                return true;
            }
        } else {
            if (current - lastTime < SLOW_DOWN_INTERVAL) {
                return true;
            }
        }

        return false;
    }

    /**
     * Any app-op mode other than 0, the allowed mode, counts as blocked.
     */
    public static boolean isNotificationBlocked() {
        return AppOpsManagerCompat.checkOpNoThrow(AppOpsManagerCompat.OP_POST_NOTIFICATION) != 0;
    }

    /**
     * Starts the settings activity through an explicit component, passing the app label, package
     * name and needInit; on API R and later it also adds fragment arguments holding the package
     * and its uid. A missing package is logged and nothing starts; a null activity does nothing.
     */
    public static void launchPreference(BaseActivity activity, int mode) {
        if (activity == null) {
            return;
        }
        try {
            PackageManager pm = activity.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(activity.getPackageName(), 0);
            Intent intent = new Intent();
            intent.putExtra("appName", pm.getApplicationLabel(appInfo));
            intent.putExtra("packageName", AppGlobals.getContext().getPackageName());
            intent.putExtra("needInit", true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Bundle args = new Bundle();
                args.putString("packageName", AppGlobals.getContext().getPackageName());
                args.putInt("uid", pm.getApplicationInfo(AppGlobals.getContext().getPackageName(), PackageManager.GET_META_DATA).uid);
                intent.putExtra(":settings:show_fragment_args", args);
            }
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationFilterActivity"));
            activity.startActivityForResult(intent, null);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException:" + e);
        }
    }

    /**
     * Stores the current time and raises the count by one; isInCoolDown reads both.
     */
    private void recordForCoolDown() {
        PrefUtils.setLong(KEY_LAST_TIME, System.currentTimeMillis());
        PrefUtils.setInt(KEY_COUNT, PrefUtils.getInt(KEY_COUNT) + 1);
    }

    /**
     * The mode goes into the arguments so the fragment can rebuild its dialog after recreation.
     * Showing is skipped while the activity finishes or after its state is saved, when the
     * fragment transaction would throw.
     */
    private void showDialog() {
        if (mActivity == null) {
            return;
        }

        RecallFragment fragment = new RecallFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_MODE, mMode);
        fragment.setArguments(bundle);

        if (mActivity != null && !mActivity.isFinishing()
                && !mActivity.getSupportFragmentManager().isStateSaved()) {
            Log.i(TAG, "show Notification Dialog");
            fragment.show(mActivity.getSupportFragmentManager(), "NotificationRecallController");
        }
    }

    public static boolean tryShowDialog(BaseActivity activity, int mode) {
        return new NotificationRecallController(activity, mode).checkAndTryShowDialog();
    }

    public static class RecallFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Runs each time the dialog is created, so the exposure event at the end fires again
            // after recreation.
            Bundle args = getArguments();
            final int mode = args.getInt(ARG_MODE);

            miuix.appcompat.app.AlertDialog.Builder builder = new miuix.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.enable_notification_title);

            String textMessage = mode == MODE_UPDATE ? getResources()
                    .getString(R.string.enable_notification_detail_when_update)
                    : getResources()
                            .getString(R.string.enable_notification_detail);

            // The message is HTML: the body in the secondary text colour, a paragraph break, then
            // a small hint in the disabled colour, styled by Html.fromHtml.
            String message = "<font color=\"" + getResources().getColor(R.color.card_secondary_text)
                    + "\">" +
                    textMessage + "</font>";
            message += "<p/>";
            message += "<small><font color=\""
                    + getResources().getColor(R.color.card_disabled_text) + "\">" +
                    getResources().getString(R.string.enable_notification_hint) +
                    "</font></small>";

            builder.setMessage(Html.fromHtml(message));
            // Cancel in exit mode finishes the activity, so the exit that led to the prompt
            // completes.
            builder.setNegativeButton(R.string.enable_notification_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    trackNotificationClickEvent("不了谢谢");
                    if (mode == MODE_EXIT) {
                        getActivity().finish();
                    }
                }
            });
            builder.setPositiveButton(R.string.enable_notification_confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            launchPreference((BaseActivity) getActivity(), mode);
                            trackNotificationClickEvent("立即开启\'");
                        }
                    });
            // Back in exit mode also finishes the activity; returning false leaves the key to the
            // dialog's own handling.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mode == MODE_EXIT) {
                            getActivity().finish();
                        }
                    }
                    return false;
                }
            });

            trackNotificationExposeEvent();
            return builder.create();
        }

        /**
         * Both events share ref and sub_ref; the click event names the button by the literal label
         * passed in.
         */
        private void trackNotificationClickEvent(String name) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("ref", NOTIFICATION_RECALL_REF);
            params.put("sub_ref", NOTIFICATION_RECALL_REF);
            params.put("item_type", "button");
            params.put("item_name", name);
            OneTrackAnalyticUtils.trackEvent("click", params);
        }

        private void trackNotificationExposeEvent() {
            HashMap<String, Object> params = new HashMap<>();
            params.put("ref", NOTIFICATION_RECALL_REF);
            params.put("sub_ref", NOTIFICATION_RECALL_REF);
            params.put("item_type", "dialog");
            params.put("item_name", "通知权限弹窗");
            OneTrackAnalyticUtils.trackEvent("expose", params);
        }
    }
}
