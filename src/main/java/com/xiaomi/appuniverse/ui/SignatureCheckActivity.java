/*
 * Shows a non-cancelable confirmation dialog when an install hits a signature mismatch, and routes
 * the user's answer to InstallManager's waiting signature task for that package. The activity adds
 * one DialogFragment per incoming intent, from onCreate and onNewIntent. It counts attached
 * dialogs and finishes itself when the last one detaches. Choosing removal either continues the
 * task on a background thread or cancels it and opens the system uninstall screen, depending on
 * canUninstallBySelf.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.UninstallingInconsistentApps;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.InstallManager;
import com.xiaomi.appuniverse.common.compat.PackageManagerCompat;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PkgUtils;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;

public class SignatureCheckActivity extends AppCompatActivity {
    private static final String DIALOG_TAG = "signature_not_same";
    static final String KEY_APP_ID = "appId";
    private static final String TAG = "SignatureCheckActivity";
    /**
     * Number of dialogs attached now; only the fragments' onAttach and onDetach change it, and
     * reaching zero finishes the activity.
     */
    private int mDialogCounts = 0;

    public static class SignatureNotSameConfirmDialog extends DialogFragment {
        /**
         * The value stored under KEY_APP_ID is a package name here; onCreateDialog passes it to
         * AppInfo.get.
         */
        public static DialogFragment createDialog(String packageName) {
            DialogFragment dialog = new SignatureNotSameConfirmDialog();
            Bundle arg = new Bundle(1);
            arg.putString(SignatureCheckActivity.KEY_APP_ID, packageName);
            dialog.setArguments(arg);
            return dialog;
        }

        /**
         * A failure to start the uninstall screen is only logged; the caller has already cancelled
         * the waiting task by then.
         */
        private void gotoPackageInstaller(final AppInfo appInfo) {
            Uri uri = Uri.parse("package:" + appInfo.packageName);
            Intent intent = new Intent("android.intent.action.UNINSTALL_PACKAGE");
            intent.setData(uri);
            try {
                getActivity().startActivity(intent);
            } catch (Exception e) {
                Log.e(SignatureCheckActivity.TAG, e.getMessage(), e);
            }
        }

        /**
         * Counting up on attach, paired with onDetach, keeps the activity open while any of its
         * dialogs is attached.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (activity instanceof SignatureCheckActivity) {
                ((SignatureCheckActivity) activity).increaseDialogCounts();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // theApp is used without a null check, so AppInfo.get must find the package.
            final AppInfo theApp = AppInfo.get(getArguments().getString(SignatureCheckActivity.KEY_APP_ID));
            // Not cancelable, so the dialog ends only through one of its two buttons, and each
            // button resolves the waiting task.
            setCancelable(false);
            String title = getString(R.string.install_sign_not_same_title);
            String summary = getString(R.string.install_sign_not_same_message,
                    new Object[]{theApp.displayName});
            AlertDialog.Builder build = new AlertDialog.Builder(getActivity(), R.style.AlertDialog_Theme_DayNight);
            // When true, the positive button offers remove-and-update and continues the task;
            // otherwise it offers removal only and sends the user to the system uninstaller.
            final boolean canUninstallBySelf = PackageManagerCompat.isDeleteAnyPackageSupported()
                    || PkgUtils.isInstallFromMarket(theApp.packageName);
            build.setTitle(title);
            build.setMessage(summary);
            build.setPositiveButton(canUninstallBySelf ? R.string.install_sign_not_same_btn_remove_and_update
                            : R.string.install_sign_not_same_btn_remove,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (canUninstallBySelf) {
                                // continueSignatureWaitingTask runs on a new thread, off the main
                                // thread that calls onClick.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        InstallManager.getManager()
                                                .continueSignatureWaitingTask(theApp.packageName);
                                    }
                                }.start();
                            } else {
                                InstallManager.getManager()
                                        .cancelSignatureWaitingTask(theApp.packageName);
                                gotoPackageInstaller(theApp);
                            }
                            // The package is recorded in UninstallingInconsistentApps on both
                            // branches of the positive button.
                            UninstallingInconsistentApps.get().add(theApp.packageName);
                        }
                    });
            build.setNegativeButton(R.string.install_btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    InstallManager.getManager().cancelSignatureWaitingTask(theApp.packageName);
                }
            });
            return build.create();
        }

        /**
         * Counting down on detach; when the count reaches zero the activity finishes, so it closes
         * along with its last dialog.
         */
        @Override
        public void onDetach() {
            super.onDetach();
            Activity activity = getActivity();
            if (activity instanceof SignatureCheckActivity) {
                ((SignatureCheckActivity) activity).decreaseDialogCounts();
            }
        }
    }

    /**
     * Skips showing when the activity is finishing or its fragment manager is destroyed. Each call
     * adds a new fragment under the same tag, so repeated intents stack dialogs, and each one is
     * counted separately.
     */
    private void createAndShowDialog(final Intent intent) {
        String packageName = intent.getStringExtra(KEY_APP_ID);
        if (!isFinishing() && !getFragmentManager().isDestroyed()) {
            DialogFragment dialog = SignatureNotSameConfirmDialog
                    .createDialog(packageName);
            dialog.show(getFragmentManager(), DIALOG_TAG);
        }
    }

    void decreaseDialogCounts() {
        mDialogCounts--;
        if (mDialogCounts == 0) {
            finish();
        }
    }

    void increaseDialogCounts() {
        mDialogCounts++;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(2097152);
        setTheme(R.style.AlertDialog_Theme_DayNight);
        // The first dialog comes from the launching intent; later intents arrive through
        // onNewIntent when this instance is reused.
        createAndShowDialog(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        createAndShowDialog(intent);
    }

    /**
     * The Context variant sets flags on the intent before starting; the Activity variant below
     * starts it with no flags.
     */
    public static void showAppIncompatibleDialog(Context context, String appId) {
        Intent intent = new Intent(context, SignatureCheckActivity.class);
        intent.putExtra(KEY_APP_ID, appId);
        intent.setFlags(268435456);
        context.startActivity(intent);
    }

    public static void showAppIncompatibleDialog(Activity activity, String appId) {
        Intent intent = new Intent(activity, SignatureCheckActivity.class);
        intent.putExtra(KEY_APP_ID, appId);
        activity.startActivity(intent);
    }

}
