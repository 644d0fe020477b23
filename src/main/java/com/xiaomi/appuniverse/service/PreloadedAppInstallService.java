/*
 * Handles requests from other processes to reinstall a preloaded app for a package name. onBind
 * hands out a binder stub. reinstallPreloadedApp validates the name and reports success at once if
 * the app is already installed. Otherwise it finds the preinstall APK path by reflection and, if
 * that file exists, installs behind a confirmation dialog, with toasts, or silently, according to
 * the flag bits. If there is no APK it opens a details page instead. The confirmApps set is shared
 * by all stubs of one service instance and holds each package whose confirmation dialog is open,
 * so a package gets only one dialog at a time.
 */
package com.xiaomi.appuniverse.service;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.IPackageInstallObserver2;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.MarketPackageManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.InstallParams;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.LegacyParams;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.SessionParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.JoinActivity;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UriUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Set;

import miui.content.pm.IPreloadedAppManager;

import miuix.appcompat.app.AlertDialog;

public class PreloadedAppInstallService extends Service {
    private static final String TAG = "InstallService";
    private static final String REF = "preloaded";
    private static final String EXTRA_NEED_CONFIRM = "need_confirm";
    private static final String EXTRA_SHOW_TOAST = "show_toast";
    private static final boolean DEFAULT_NEED_CONFIRM = false;
    private static final boolean DEFAULT_SHOW_TOAST = false;
    /**
     * Bit 0x1 of the caller's flag asks for a confirmation dialog and bit 0x2 asks for toasts.
     * With flag 3 both are set, and the dialog branch is taken, so no toast is shown.
     */
    private final int INSTALL_PRELOADED_APP_FLAG_NEED_CONFIRM = 0x1;
    private final int INSTALL_PRELOADED_APP_FLAG_SHOW_TOAST = 0x2;
    /**
     * Negative codes for outcomes that are not PackageManager results; -1 is sent when the user
     * cancels, when overlays are not allowed, and when the details page is opened instead.
     */
    private final int INSTALL_FAILED_CANCELED = -1;
    private final int INSTALL_FAILED_NO_APK_FOUND = -2;

    /**
     * User-visible strings in dialogs and toasts are loaded from this context, while the dialogs
     * themselves are built on AppGlobals.getContext().
     */
    private Context localeContext = AppGlobals.getSysLocaleContext();
    /**
     * A copy-on-write set, because it is written from the binder thread (add), the main thread
     * (cancel) and an async task (install).
     */
    private Set<String> confirmApps = CollectionUtils.newCopyOnWriteArraySet();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new stub, but every stub reaches the same confirmApps through the outer
        // service instance.
        return new PreloadedAppManagerImpl();
    }

    class PreloadedAppManagerImpl extends IPreloadedAppManager.Stub {
        private PreloadedAppManagerImpl() {}

        /**
         * If PkgUtils.getPackageInfoFromXSpace finds no info for the package, the APK at uri is
         * installed through MarketPackageManager. Otherwise the existing package is installed with
         * installExistingPackage and the result is passed straight to the observer.
         */
        private void installPackage(Uri uri, IPackageInstallObserver.Stub observer, String packageName) {
            PackageInfo pi = PkgUtils.getPackageInfoFromXSpace(packageName);
            if (pi == null) {
                // InstallParams.useSessionInstall(uri) picks session-based params, with splits
                // built from the uri, over legacy params that carry the uri directly; both carry
                // the package name and observer.
                InstallParams params = InstallParams.useSessionInstall(uri) ?
                        ((SessionParams) new SessionParams().setPkgName(packageName).setObserver(observer)).setSessionSplits(SessionParams.createSessionSplits(uri)) :
                        new LegacyParams().setPkgName(packageName).setUri(uri).setObserver(observer);
                MarketPackageManager.get().installPackage(params);
            } else {
                int resultCode = MarketPackageManager.get().installExistingPackage(packageName);
                // INSTALL_FAILED_ALREADY_EXISTS is reported as INSTALL_SUCCEEDED, since the app is
                // present either way.
                if (resultCode != PackageManager.INSTALL_FAILED_ALREADY_EXISTS) {
                    notifyInstallResult(observer, packageName, resultCode);
                } else {
                    notifyInstallResult(observer, packageName, PackageManager.INSTALL_SUCCEEDED);
                }
            }
        }

        /**
         * A null observer is allowed and skipped. An exception from the remote callback is logged
         * and swallowed so it does not escape into the install flow.
         */
        final void notifyInstallResult(IPackageInstallObserver observer, String packageName, int resultCode) {
            if (observer != null) {
                try {
                    observer.packageInstalled(packageName, resultCode);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        /**
         * Builds and shows the dialog on the main thread. The negative button and any cancel (such
         * as back or a touch outside) both run onCancel. The positive button runs doInstall in an
         * async task, so the install work is kept off the main thread.
         */
        private void showInstallConfirmDialog(String appName, Runnable onCancel, Runnable doInstall) {
            MarketApp.runOnMainThread(() -> {
                Context context = AppGlobals.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog_Theme_DayNight);
                builder.setTitle(localeContext.getString(R.string.install_preloaded_app_dialog_title, appName));
                builder.setMessage(localeContext.getString(R.string.install_preloaded_app_dialog_message, appName));
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> onCancel.run());
                builder.setPositiveButton(localeContext.getString(R.string.install), (dialog, which) -> ThreadUtils.runInAsyncTask(doInstall));
                builder.setOnCancelListener((DialogInterface.OnCancelListener) dialog -> onCancel.run());
                Dialog dialog = builder.create();
                // A service has no activity window, so the dialog uses an overlay window type:
                // TYPE_APPLICATION_OVERLAY on API 26 and later, TYPE_PHONE before that. This needs
                // the overlay permission, which reinstallPreloadedApp checks before any confirm
                // dialog is shown.
                dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                        WindowManager.LayoutParams.TYPE_PHONE);
                dialog.show();
            });
        }

        /**
         * Insufficient storage gets its own message and every other result code gets the generic
         * failure message; the only button just dismisses the dialog.
         */
        final void showInstallFailedDialog(Context context, String appName, int resultCode) {
            MarketApp.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    String message = null;

                    switch (resultCode) {
                        case PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE: {
                            message = localeContext.getString(R.string.install_preloaded_app_failed_dialog_message_insufficient_storage, appName);
                            break;
                        }
                        default: {
                            message = localeContext.getString(R.string.install_preloaded_app_failed_dialog_message, appName);
                            break;
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog_Theme_DayNight);
                    builder.setMessage(message);
                    builder.setPositiveButton(android.R.string.ok, null);
                    Dialog dialog = builder.create();
                    dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                            WindowManager.LayoutParams.TYPE_PHONE);
                    dialog.show();
                }
            });
        }

        /**
         * target records which branch reinstallPreloadedApp took: "dialog", "toast", "install" or
         * "detail".
         */
        private void trackPreload(String target, String packageName, String callerPackage) {
            AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "preloadShowDetail",
                    AnalyticParams.commonParams().add("pn", packageName).add("ref", REF)
                            .addExt("type", target).addExt("callerPackage", callerPackage));
        }

        /**
         * Calls a static platform method through reflection. Any failure, such as the class or
         * method being absent, is logged and returns "", which reinstallPreloadedApp treats as no
         * APK and so falls through to the details page.
         */
        public String getMiuiPreinstallAppPath(String packageName) {
            try {
                Class miuiInitCls = Class.forName("miui.os.MiuiInit");
                Method getAppPathMethod = miuiInitCls.getMethod("getMiuiPreinstallAppPath", String.class);
                return (String) getAppPathMethod.invoke(null, packageName);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return "";
            }
        }

        @Override
        public void reinstallPreloadedApp(String packageName, final IPackageInstallObserver observer, int flag) throws RemoteException {
            // The name must be at least two dot-separated segments, each starting with a letter or
            // underscore. For example, "com.example_1" passes, while "example" (one segment) and
            // "com.1app" (a segment starting with a digit) are rejected.
            if (TextUtils.isEmpty(packageName)) {
                throw new IllegalArgumentException("packageName can not be empty");
            } else if (!packageName.matches("^([a-zA-Z_][a-zA-Z0-9_]*)+([.][a-zA-Z_][a-zA-Z0-9_]*)+$")) {
                throw new IllegalArgumentException("packageName is illegal: " + packageName);
            }

            // An installed app short-circuits everything: no dialog and no tracking, only an
            // immediate success.
            if (LocalAppManager.getManager().getLocalAppInfo(packageName, true) != null) {
                notifyInstallResult(observer, packageName, PackageManager.INSTALL_SUCCEEDED);
                return;
            }

            String path = getMiuiPreinstallAppPath(packageName);
            Uri uri = UriUtils.getFileUri(path);
            final Context context = AppGlobals.getContext();
            final String appName = PkgUtils.loadAppLabelFromPath(path);
            final String callerPackage = MarketUtils.getCallerPackageName();
            boolean needConfirm = (flag & INSTALL_PRELOADED_APP_FLAG_NEED_CONFIRM) != 0;
            boolean showToast = (flag & INSTALL_PRELOADED_APP_FLAG_SHOW_TOAST) != 0;

            // A second confirm request for a package whose dialog is still open is dropped. It
            // logs and returns without calling this request's observer; only the first request's
            // observer gets a result.
            if (needConfirm && confirmApps.contains(packageName)) {
                Log.w(TAG, "%s has already in confirm", packageName);
                return;
            }

            // From here on, calls into the system run under this process's identity rather than
            // the binder caller's.
            Binder.clearCallingIdentity();
            // An empty path (including the reflection failure case) or a missing file sends the
            // request to the details-page branch.
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                if (needConfirm && !confirmApps.contains(packageName)) {
                    trackPreload("dialog", packageName, callerPackage);

                    // Without overlay permission the dialog window could not be shown, so the
                    // request ends as canceled before the package is added to confirmApps.
                    if (!Settings.canDrawOverlays(AppGlobals.getContext())) {
                        Log.e(TAG, "can't draw overlays");
                        notifyInstallResult(observer, packageName, INSTALL_FAILED_CANCELED);
                        return;
                    }

                    // Added before the dialog shows. Both callbacks remove it, so after a cancel
                    // or an install the package can be confirmed again.
                    confirmApps.add(packageName);
                    showInstallConfirmDialog(appName, () -> {
                        confirmApps.remove(packageName);
                        notifyInstallResult(observer, packageName, INSTALL_FAILED_CANCELED);
                    }, () -> {
                        confirmApps.remove(packageName);
                        // A failed install also shows a failure dialog before the result is
                        // forwarded; success is only forwarded.
                        installPackage(uri, new IPackageInstallObserver.Stub() {
                            @Override
                            public void packageInstalled(String packageName, int returnCode) throws RemoteException {
                                if (returnCode != PackageManager.INSTALL_SUCCEEDED) {
                                    showInstallFailedDialog(context, appName, returnCode);
                                }
                                notifyInstallResult(observer, packageName, returnCode);
                            }
                        }, packageName);
                    });
                } else if (showToast) {
                    // Toast mode shows a start toast, and a failure toast if the install does not
                    // return INSTALL_SUCCEEDED.
                    trackPreload("toast", packageName, callerPackage);
                    MarketApp.showToast(localeContext.getString(R.string.install_preloaded_app_start_toast, appName), Toast.LENGTH_SHORT);
                    installPackage(uri, new IPackageInstallObserver.Stub() {
                        @Override
                        public void packageInstalled(String packageName, int returnCode) throws RemoteException {
                            if (returnCode != PackageManager.INSTALL_SUCCEEDED) {
                                MarketApp.showToast(localeContext.getString(R.string.install_preloaded_app_failed_toast, appName), Toast.LENGTH_SHORT);
                            }
                            notifyInstallResult(observer, packageName, returnCode);
                        }
                    }, packageName);
                } else {
                    // With neither flag bit set, the install is silent and the result is only
                    // forwarded.
                    trackPreload("install", packageName, callerPackage);
                    installPackage(uri, new IPackageInstallObserver.Stub() {
                        @Override
                        public void packageInstalled(String packageName, int returnCode) throws RemoteException {
                            notifyInstallResult(observer, packageName, returnCode);
                        }
                    }, packageName);
                }
            } else {
                // Opens the details page as a new task, since the start comes from a service
                // context. The observer gets INSTALL_FAILED_CANCELED right away, not after the
                // user acts on the page.
                trackPreload("detail", packageName, callerPackage);
                Intent i = new Intent(AppGlobals.getContext(), JoinActivity.class);
                i.setData(Uri.parse("mimarket://details?ref=" + REF + "&id=" + packageName));
                BaseActivity.transferCallingPackage(i, hashCode(), callerPackage);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MarketUtils.startActivityWithAnim(AppGlobals.getContext(), i, R.anim.appear, R.anim.disappear);
                notifyInstallResult(observer, packageName, INSTALL_FAILED_CANCELED);
            }
        }

        @Override
        public void reinstallPreloadedApp2(String packageName, IPackageInstallObserver2 observer, int flag) throws RemoteException {
            // Adapts the newer observer interface by wrapping it in an old-style observer; the two
            // extra callback arguments are always null.
            reinstallPreloadedApp(packageName, new IPackageInstallObserver.Stub() {
                @Override
                public void packageInstalled(String packageName, int returnCode) throws RemoteException {
                    observer.onPackageInstalled(packageName, returnCode, null, null);
                }
            }, flag);
        }
    }
}
