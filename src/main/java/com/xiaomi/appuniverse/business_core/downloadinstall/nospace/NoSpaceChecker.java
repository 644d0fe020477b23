/*
 * Decides when a not-enough-space prompt may appear for a download, and shows one of three
 * prompts. Two AlertDialog variants are built on the main thread against whichever activity is in
 * the foreground. They share one static flag so that only one of them is up at a time. One variant
 * offers a cleanup app, found through getCleanMasterIntent. The other offers uninstalling apps and
 * a link to storage settings. showNoSpaceDialog instead pauses downloads for storage, totals the
 * bytes still needed and opens TranslucentActivity, whose result receiver resumes downloads and
 * reports back through Callback.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.nospace;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants;
import com.xiaomi.appuniverse.business_core.downloadinstall.TaskManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.data.ActiveAppManager;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.LocalAppsActivity;
import com.xiaomi.appuniverse.ui.TranslucentActivity;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.util.List;

import miuix.appcompat.app.AlertDialog;

public class NoSpaceChecker {
    /**
     * Set to true right after either dialog is shown and cleared by each button and by cancel;
     * both dialog methods return early while it is true.
     */
    private static boolean mIsNoEnoughSpaceDialogShowing = false;

    private static final String TAG = "NoSpaceChecker";

    /**
     * True when at least one activity resolves the cleanup intent for this mode; the
     * install-and-launch fallback tried by getCleanMasterIntent is not considered.
     */
    public static boolean checkExistCleanMaster(boolean isDeepClean) {
        return !CollectionUtils.isEmpty(PkgUtils.queryActivities(createClearIntent(isDeepClean), 0));
    }

    /**
     * Deep clean sets only the deep-clean action, while normal cleanup also adds force_clean and
     * an entry-source extra.
     */
    private static Intent createClearIntent(boolean isDeepClean) {
        Intent cleanupIntent = new Intent();
        if (isDeepClean) {
            cleanupIntent.setAction("miui.intent.action.GARBAGE_DEEPCLEAN");
        } else {
            cleanupIntent.setAction("miui.intent.action.GARBAGE_CLEANUP");
            cleanupIntent.putExtra("force_clean", true);
            cleanupIntent.putExtra("enter_homepage_way", "MiAppStore");
        }
        return cleanupIntent;
    }

    /**
     * Tries the direct cleanup intent first, then the install-and-launch action; returns null when
     * neither resolves to any activity.
     */
    public static Intent getCleanMasterIntent(boolean isDeepClean) {
        Intent _cleanIntent = createClearIntent(isDeepClean);
        List<ResolveInfo> queryActivities = PkgUtils.queryActivities(_cleanIntent, 0);
        if (CollectionUtils.isEmpty(queryActivities)) {
            // Fall back to the launcher that installs the clean master first
            _cleanIntent = createClearIntent(isDeepClean);
            // Only the action is replaced, so the mode's extras from createClearIntent stay, and
            // cleanMasterAction names the normal cleanup action in both modes.
            _cleanIntent.setAction("com.miui.cleanmaster.InstallAndLunchCleanMaster");
            _cleanIntent.putExtra("cleanMasterAction", "miui.intent.action.GARBAGE_CLEANUP");
            queryActivities = PkgUtils.queryActivities(_cleanIntent, 0);
            if (CollectionUtils.isEmpty(queryActivities)) {
                return null;
            }
        }
        // Restricts the intent to the package of the first resolved activity, so startActivity
        // targets that app.
        _cleanIntent.setPackage(queryActivities.get(0).activityInfo.packageName);
        return _cleanIntent;
    }

    public static boolean isAllowShowDialog(String ref) {
        // A null or empty ref always allows the dialog; otherwise refs listed in the client
        // config's batchInstallRefSet suppress it.
        if (TextUtils.isEmpty(ref)) {
            return true;
        }
        return !ClientConfig.get().batchInstallRefSet.contains(ref);
    }

    public static boolean shouldShowNoSpaceDialog(DownloadInstallInfo downloadInstallInfo, boolean canShow, boolean isOpenDetail) {
        // Per-download checks come first: a download that already showed the dialog, or whose
        // download is hidden, never gets it; the rest goes to the RefInfo overload.
        if (downloadInstallInfo.hasShowNoSpaceDialog || downloadInstallInfo.shouldHideDownload()) {
            return false;
        }
        return shouldShowNoSpaceDialog(downloadInstallInfo.getRefInfo(), canShow, isOpenDetail);
    }

    public static void showNoEnoughDataSpaceDialog(final DownloadInstallInfo downloadInstallInfo) {
        if (mIsNoEnoughSpaceDialogShowing) {
            return;
        }

        // Dialog creation and the flag update both happen on the main thread; the early return
        // above is checked on the caller's thread.
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final Context context = ActivityMonitor.getForegroundActivity();


                // With no foreground activity nothing is shown and the flag stays false, so a
                // later call may try again.
                if (context == null) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog_Theme_DayNight);
                builder.setTitle(context.getString(R.string.connect_no_enough_space_title, downloadInstallInfo.displayName));

                // Placeholder; the real text, possibly with a clickable link, is put into the
                // message view after the dialog is shown.
                builder.setMessage("");


                builder.setPositiveButton(R.string.install_start_uninstall_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsNoEnoughSpaceDialogShowing = false;
                        // The positive button sends the user to the local apps screen to uninstall
                        // apps.
                        Intent intent = new Intent(context, LocalAppsActivity.class);
                        context.startActivity(intent);
                    }
                });

                builder.setNegativeButton(R.string.install_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mIsNoEnoughSpaceDialogShowing = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mIsNoEnoughSpaceDialogShowing = false;
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.show();
                // The flag is raised only after show() returns.
                mIsNoEnoughSpaceDialogShowing = true;

                final Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                Spannable spannable;
                // If nothing handles the internal storage settings action, the message is shown as
                // plain text with no link.
                if (CollectionUtils.isEmpty(PkgUtils.queryActivities(intent, 0))) {
                    Log.e(TAG, "Intent not found: " + intent);
                    spannable = new SpannableString(context.getString(R.string.connect_no_enough_data_space_message));
                } else {
                    // The link text inside the message becomes a clickable span that opens storage
                    // settings.
                    spannable = TextUtils.getPartSpannedSpannable(context.getString(R.string.connect_no_enough_data_space_message),
                            context.getString(R.string.connect_no_enough_data_space_link_text), new ClickableSpan() {
                                @Override
                                public void onClick(View view) {
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                    Window window = dialog.getWindow();

                                    if (window == null) {
                                        return;
                                    }
                                    // Use a temporary animation while leaving, restore it once focus returns
                                    final int normalAnimation = window.getAttributes().windowAnimations;
                                    // The animation is swapped while settings covers the dialog;
                                    // the value saved above is restored when the message view's
                                    // window next gains focus, and the listener then removes
                                    // itself so it acts once.
                                    window.setWindowAnimations(R.style.WindowAnimation_pushUpIn_stay);
                                    dialog.getMessageView().getViewTreeObserver().addOnWindowFocusChangeListener(
                                            new ViewTreeObserver.OnWindowFocusChangeListener() {
                                                @Override
                                                public void onWindowFocusChanged(boolean hasFocus) {
                                                    if (hasFocus) {
                                                        window.setWindowAnimations(normalAnimation);
                                                        dialog.getMessageView().getViewTreeObserver().removeOnWindowFocusChangeListener(this);
                                                    }
                                                }
                                            }
                                    );
                                }

                                @Override
                                public void updateDrawState(TextPaint ds) {
                                    super.updateDrawState(ds);
                                    // Colors the link with the system highlight color on top of
                                    // the default span styling.
                                    ds.setColor(context.getResources().getColor(R.color.system_highlight));

                                }
                            });
                    // Without LinkMovementMethod the ClickableSpan would not receive taps.
                    dialog.getMessageView().setMovementMethod(LinkMovementMethod.getInstance());
                }

                dialog.getMessageView().setText(spannable);


            }
        });

    }

    public static void showNoEnoughSpaceDialog(final DownloadInstallInfo downloadInstallInfo) {
        if (mIsNoEnoughSpaceDialogShowing) {
            return;
        }
        // Resolved on the caller's thread before posting, in deep-clean mode; when it is null the
        // positive button only closes the dialog.
        final Intent intent = getCleanMasterIntent(true);

        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final Context context = ActivityMonitor.getForegroundActivity();
                if (context == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog_Theme_DayNight);
                builder.setTitle(context.getString(R.string.connect_no_enough_space_title, downloadInstallInfo.displayName));
                builder.setMessage(context.getString(R.string.connect_no_enough_space_message));
                builder.setPositiveButton(
                        R.string.install_start_cleanup,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mIsNoEnoughSpaceDialogShowing = false;
                                // Failures starting the cleanup app are logged and swallowed, so
                                // the dialog still closes normally.
                                try {
                                    if (intent != null) {
                                        context.startActivity(intent);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                            }
                        });

                builder.setNegativeButton(R.string.install_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mIsNoEnoughSpaceDialogShowing = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mIsNoEnoughSpaceDialogShowing = false;
                    }
                });
                builder.create().show();
                mIsNoEnoughSpaceDialogShowing = true;
            }
        });
    }

    public static void showNoSpaceDialog(NoSpaceInfo noSpaceInfo, final Callback callback) {
        // Starts from the requested size and adds, for each other download that is neither
        // user-paused nor finished, its remaining bytes plus its full size. Example: needSize 100
        // and one active download of size 50 with 20 bytes remaining gives 170.
        long needSize = noSpaceInfo.needSize;
        for (DownloadInstallInfo next : DownloadInstallInfo.getAll()) {
            if (!(next.isPausedByUser() || next.isFinished() || next.packageName.equals(noSpaceInfo.packageName))) {
                needSize += next.getRemainBytes() + next.size;
            }
        }
        // Pausing runs in an async task, so the activity below may open before every download is
        // paused.
        ThreadUtils.runInAsyncTask(() -> TaskManager.get().pauseAll(DownloadConstants.PausedStatus.PAUSED_FOR_STORAGE));
        Bundle bundle = new Bundle();
        bundle.putLong("needSize", needSize);
        bundle.putLong("freeSize", FileUtils.getFreeSize());
        bundle.putString("noSpaceType", noSpaceInfo.noSpaceType);
        bundle.putString("packageName", noSpaceInfo.packageName);
        bundle.putInt("showType", 5);
        // With a null handler, onReceiveResult runs on whichever thread sends the result; every
        // storage-paused download is resumed whatever the result code.
        bundle.putParcelable("result_receiver", new ResultReceiver(null) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                TaskManager.get().resumeAll(DownloadConstants.PausedStatus.PAUSED_FOR_STORAGE);
                // Only an OK result reports true.
                callback.onResult(resultCode == Activity.RESULT_OK);
            }
        });
        TranslucentActivity.showActivity(bundle, 5);
    }

    public static boolean shouldShowNoSpaceDialog(RefInfo refInfo, boolean canShow, boolean isOpenDetail) {
        // All five conditions must hold: the caller allows it, the ref is not a batch-install ref,
        // this app is in the foreground, the detail view is open and no TranslucentActivity is
        // showing.
        return canShow && isAllowShowDialog(refInfo.getRef()) && ActiveAppManager.isForegroundApp(AppGlobals.getPkgName()) && isOpenDetail && !TranslucentActivity.isShowing;
    }

    /**
     * Holder read by showNoSpaceDialog; needSize is added to other downloads' remaining bytes and
     * sizes, so it is taken in the same units.
     */
    public static class NoSpaceInfo {
        String noSpaceType;
        String packageName;
        long needSize;

        public NoSpaceInfo(String packageName, long needSize, String noSpaceType) {
            this.packageName = packageName;
            this.needSize = needSize;
            this.noSpaceType = noSpaceType;
        }
    }

    /**
     * Receives the translucent activity's outcome after storage-paused downloads have been
     * resumed, on the thread that sent the result.
     */
    public interface Callback {
        void onResult(boolean isResultOk);
    }
}
