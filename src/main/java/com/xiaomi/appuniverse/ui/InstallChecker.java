package com.xiaomi.appuniverse.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.PrivacyCheckHelperKt;
import com.xiaomi.appuniverse.business_core.downloadinstall.nospace.NoSpaceChecker;
import com.xiaomi.appuniverse.business_core.downloadinstall.util.DownloadUtils;
import com.xiaomi.appuniverse.business_core.security_check.SecurityCheckManager;
import com.xiaomi.appuniverse.business_ui.settings.permission.MarketPermissionDialogKt;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.compat.WindowManagerCompat;
import com.xiaomi.appuniverse.common.utils.UrlUtil;
import com.xiaomi.appuniverse.data.DeepLinkUtilsKt;
import com.xiaomi.appuniverse.data.DownloadAuthManager;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.data.LanguageManager;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.DownloadInstallResult;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.ElderChecker;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.MultiLinkChecker;
import com.xiaomi.appuniverse.util.NetworkType;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.PermissionUtils;
import com.xiaomi.appuniverse.util.SecurityModeGuideHelper;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miuix.appcompat.app.AlertDialog;

public class InstallChecker {
    private static final String TAG = "InstallChecker";

    /**
     * Holds the full-screen loading window from showInstallingAndRebootingDialog so
     * dismissInstallingAndRebootingDialog can close it; it is assigned inside a main-thread
     * runnable and only the most recently created dialog is tracked.
     */
    private static Dialog mLoadingDialog;

    /**
     * Defaults autoDownload to true; installAllEach uses this form for every app in a batch.
     */
    public static boolean arrangeDownload(AppInfo appInfo, RefInfo refInfo) {
        return arrangeDownload(appInfo, refInfo, true);
    }

    /**
     * Skips every check and hands an APK file already on disk to the manager by app id;
     * checkAndInstallReady calls it once the file is known to exist.
     */
    public static void arrangeInstall(AppInfo appInfo, RefInfo refInfo, String filePath) {
        DownloadInstallManager.getManager().arrangeInstallWithApkPath(
            appInfo.appId,
            refInfo,
            filePath
        );
    }

    /**
     * No local APK and allowAutoDownload false; the five-argument overload then fills in
     * autoDownload true before the full chain starts.
     */
    public static boolean checkAndInstall(AppInfo info, RefInfo refInfo, UIContext context) {
        return checkAndInstall(
            info,
            refInfo,
            context,
            null,
            false
        );
    }

    public static void checkAndInstallAll(
        List<AppInfo> appList,
        RefInfo refInfo,
        UIContext context,
        boolean update
    ) {
        // No Wi-Fi restriction and alwaysConfirm true, so any request with more than one app shows
        // InstallAllDialog, with no continue or cancel callbacks.
        checkAndInstallAll(
            appList,
            refInfo,
            context,
            false,
            update,
            true,
            null,
            null
        );
    }

    /**
     * Readiness step reached after the elderly-mode check. An existing APK file takes priority
     * over every other condition here; a null info or refInfo, or an app that cannot be installed
     * or updated, returns false with no message.
     */
    private static boolean checkAndInstallReady(
        AppInfo info,
        RefInfo refInfo,
        UIContext<?> context,
        String apkPath,
        boolean autoDownload
    ) {
        // A non-empty path to a file that exists is installed directly, skipping the network,
        // dependency, signature and space checks below.
        if (!TextUtils.isEmpty(apkPath) && new File(apkPath).exists()) {
            arrangeInstall(info, refInfo, apkPath);
            return true;
        } else if (info == null || refInfo == null || !info.canInstallOrUpdate()) {
            return false;
        }

        // Stamps page and control params onto refInfo before any later step reads them.
        updateRefInfo(refInfo, context, info);
        // The offline toast and stop happen only when a UI context exists; with a null context
        // this check is passed over and the chain carries on.
        if (!ConnectivityManagerCompat.isConnected() && context != null) {
            MarketApp.showToast(context.context(), R.string.no_network_description_install, Toast.LENGTH_LONG);
            return false;
        }
        // Stops when another item in a dependency chain is still busy; the helper shows its own
        // toast when it can name that item.
        if (checkAndShowMiuiDepenProcessing(info)) {
            return false;
        }

        // From here on the chain can defer to the signature, space and multi-link dialogs, so
        // false often means waiting for the user.
        return checkSignature(info, refInfo, context, autoDownload);
    }

    public static void checkAndResume(String packageName) {
        // The offline toast is only a warning: resumeByUser below is called whether or not a
        // connection exists.
        if (!ConnectivityManagerCompat.isConnected()) {
            MarketApp.showToast(
                ActivityMonitor.getCurrentActivity(),
                R.string.no_network_description_install,
                Toast.LENGTH_LONG
            );
        }

        DownloadInstallManager.getManager().resumeByUser(packageName);
    }

    private static boolean checkAndShowMiuiDepenProcessing(AppInfo appInfo) {
        // A normal app never blocks. For other types the request is blocked while anything in
        // the dependency chain is busy. The one exception is when the busy item is this app
        // itself, matched by display name.
        if (appInfo.appType == AppInfo.APP_TYPE_NORMAL || !isDownloadingOrInstallingWithDepen(appInfo)) {
            return false;
        }
        String currentTitle = getCurrentDownloadingOrInstallingDepenName(appInfo);
        // The toast needs a busy name. If the search comes back empty, the request is still
        // blocked, with no message. Example: a non-normal app A depends on B and B is downloading,
        // so the name is B, which differs from A, and a toast naming A and B is shown; if A itself
        // is busy, the name equals A's display name and A is let through.
        if (!TextUtils.isEmpty(currentTitle)) {
            if (TextUtils.equals(appInfo.displayName, currentTitle)) {
                return false;
            } else {
                // Uses the application context because no UI context is passed in; the message
                // takes the requested app's name first and the busy item's name second.
                Context applicationContext = AppGlobals.getContext();
                String prompt = applicationContext.getString(
                    R.string.miui_update_depen_installing,
                    appInfo.displayName,
                    currentTitle
                );
                MarketApp.showToast(prompt, Toast.LENGTH_LONG);
            }
        }

        return true;
    }

    /**
     * Compatibility step. A warning is needed when the app is flagged unfit (fitness and
     * unfitnessType both 1) or carries a compatibilityDesc; system apps never get it. Apps without
     * a warning go straight on to the elderly-mode step.
     */
    private static boolean checkCompability(
        final AppInfo app,
        final RefInfo refInfo,
        final UIContext context,
        String apkPath,
        final boolean allowAutoDownload,
        boolean autoDownload
    ) {
        // Example: fitness 1, unfitnessType 0 and an empty compatibilityDesc passes through;
        // fitness 1 with unfitnessType 1 takes the warning path unless isSystemApp is set.
        if (app.isSystemApp
            || (!(app.fitness == 1 && app.unfitnessType == 1)
                && TextUtils.isEmpty(app.compatibilityDesc))
        ) {
            return checkShowElderlyDialog(app, refInfo, context, apkPath, allowAutoDownload, autoDownload);
        }

        // Only warning-path apps reach this lookup; an installed copy with the same or an older
        // version code, or none at all, goes on to the dialog.
        LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(app.packageName);
        if (localAppInfo != null && localAppInfo.versionCode > app.versionCode) {
            // avoid install incompatible app which is older version than current installed app.
            return false;
        }

        // The warning is posted to the main thread and the method returns false at once; the chain
        // resumes only from the activity's result.
        ThreadUtils.runOnMainThread(() -> {
            // With a null UI context nothing is shown and the chain does not continue.
            if (context == null) {
                return;
            }
            // compatibilityDesc wins over unfitnessDesc. When a description is found, a zh
            // language keeps it and appends a suffix string, while any other language replaces it
            // with one full-text resource; with no description at all, a common message is used.
            String desc = "";
            if (!TextUtils.isEmpty(app.compatibilityDesc)) {
                desc = app.compatibilityDesc;
            } else if (app.fitness == 1 && app.unfitnessType == 1) {
                desc = app.unfitnessDesc;
            }

            if (!TextUtils.isEmpty(desc)) {
                if (TextUtils.equals(LanguageManager.get().getLanguage(), "zh")) {
                    desc += context.getString(R.string.compability_dialog_desc_suffix);
                } else {
                    desc = AppGlobals.getString(R.string.compability_dialog_desc_full);
                }
            } else {
                desc = context.getString(R.string.dialog_inner_message_compatible_common);
            }

            Intent intent = new Intent();
            // The chosen text travels to TranslucentActivity in the showDesc extra.
            intent.putExtra("showDesc", desc);
            TranslucentActivity.showActivity(
                new ResultReceiver(null) {
                    public void onReceiveResult(int resultCode, Bundle data) {
                        // Any result other than RESULT_OK continues at the elderly-mode step;
                        // RESULT_OK ends the request here.
                        if (resultCode != Activity.RESULT_OK) {
                            checkShowElderlyDialog(
                                app,
                                refInfo,
                                context,
                                apkPath,
                                allowAutoDownload,
                                autoDownload
                            );
                        }
                    }
                },
                7,
                intent
            );
            // Set right after the activity is requested, before the user answers.
            app.hasShowCompatibleDialog = true;
        });
        return false;
    }

    /**
     * Entry for requests that carry a download URL, which must pass DownloadAuthManager first.
     * Each failed condition overwrites code, so the later check wins: an app that cannot be
     * installed reports -5 even if the URL was also refused (-4) or its chain is busy (-1). A
     * non-zero code is sent back as a DownloadInstallResult and the chain is not entered; code 0
     * runs checkAndInstall with allowAutoDownload true.
     */
    public static boolean checkDownloadAuthAndInstall(
        final AppInfo appInfo,
        final RefInfo refInfo,
        final String apkPath,
        final UIContext context,
        String downloadUrl,
        int idx
    ) {
        int code = 0;
        // refInfo is read here before any check, so it must be non-null; the sender package goes
        // into the failure result.
        String pkgName = refInfo.getExtraParam("senderPackageName");
        if (!DownloadAuthManager.getManager().allowDownload(
            downloadUrl,
            idx)) {
            code = -4;
        }
        if (isDownloadingOrInstallingWithDepen(appInfo)) {
            code = -1;
        }

        if (!appInfo.canInstallOrUpdate()) {
            code = -5;
        }
        if (code != 0) {
            DownloadInstallResult
                .create(appInfo.appId, appInfo.packageName, pkgName, code)
                .setFeedbackParams(refInfo.getFeedbackExtras())
                .send();
            return false;
        } else {
            return checkAndInstall(appInfo, refInfo, context, apkPath, true);
        }
    }

    /**
     * First step of the single-app chain: an app forbidden under the child restriction gets a
     * toast and false, and everything else moves on to the privacy check.
     */
    private static boolean checkForbidDownloadOfChild(
        AppInfo app,
        RefInfo refInfo,
        UIContext<Context> context,
        String apkPath,
        boolean allowAutoDownload,
        boolean autoDownload
    ) {
        if (app.isForbidDownloadOnChild()) {
            MarketApp.showToast(
                AppGlobals.getString(R.string.toast_child_forbid_download),
                Toast.LENGTH_LONG
            );
            return false;
        }

        return checkPrivacy(app, refInfo, context, apkPath, allowAutoDownload, autoDownload);
    }

    /**
     * Last step before the download itself. needSecurityCheck is worked out before any prompt and
     * captured by the callback, so it reflects the install state at request time.
     */
    private static boolean checkMultiLink(
        AppInfo app,
        RefInfo refInfo,
        UIContext context,
        boolean autoDownload
    ) {
        boolean multiLinkDetected = MultiLinkChecker.getInstance().shouldShowMultiLinkDialog(refInfo, context);
        // Security verification is requested only when the control param is set and the app is not
        // installed yet.
        boolean needSecurityCheck = refInfo.getControlParamAsBoolean("marketClientControlParam_need_security_check")
            && !LocalAppManager.getManager().isInstalled(app.packageName);
        if (multiLinkDetected) {
            // While the prompt is up MultiLinkChecker is marked as showing; the callback clears
            // the mark before anything else.
            MultiLinkChecker.getInstance().setShowing(true);

            TranslucentActivity.showActivity(
                new ResultReceiver(null) {
                    public void onReceiveResult(int resultCode, Bundle data) {
                        MultiLinkChecker.getInstance().setShowing(false);
                        // 1001 shows a toast and then, like 1000, goes on; any other code is only
                        // logged. In every case the download is still arranged below, so this
                        // prompt never cancels the request.
                        switch (resultCode) {
                            case 1001:
                                MultiLinkChecker.getInstance().showDualWlanToast(context);
                                // falls through
                            case 1000:
                                break;
                            default:
                                Log.i(TAG, "check multi link, unknown result code: " + resultCode);
                        }
                        if (needSecurityCheck) {
                            checkSecurity(app, refInfo);
                        }

                        SecurityModeGuideHelper.onAppDownLoadStart(app, refInfo);
                        arrangeDownload(app, refInfo, autoDownload);
                    }
                },
                10
            );
            // False because the download is arranged later from the callback, not during this
            // call.
            return false;
        } else {
            // Same order as in the callback: verification is started first, then the guide hook
            // runs, then the download is arranged.
            if (needSecurityCheck) {
                checkSecurity(app, refInfo);
            }

            SecurityModeGuideHelper.onAppDownLoadStart(app, refInfo);
            return arrangeDownload(app, refInfo, autoDownload);
        }
    }

    /**
     * Hands the privacy helper three callbacks: two continue to the compatibility step and one
     * returns false without continuing. Which one runs, and what is returned, depends on the
     * helper.
     */
    private static boolean checkPrivacy(
        AppInfo app,
        RefInfo refInfo,
        UIContext context,
        String apkPath,
        boolean allowAutoDownload,
        boolean autoDownload
    ) {
        return PrivacyCheckHelperKt.checkPrivacy(
            app,
            refInfo,
            () -> {
                return checkCompability(app, refInfo, context, apkPath, allowAutoDownload, autoDownload);
            },
            () -> false,
            () -> {
                return checkCompability(app, refInfo, context, apkPath, allowAutoDownload, autoDownload);
            }
        );
    }

    public static void checkSecurity(AppInfo app, RefInfo refInfo) {
        // Wraps one app in a list so single and batch requests share the same verification path.
        List<AppInfo> apps = new ArrayList<>(1);
        apps.add(app);
        checkSecurity(apps, refInfo);
    }

    /**
     * Elderly-mode step. When ElderChecker says elderly mode controls this auto-download, the
     * method returns false and the chain continues only if the user confirms in the dialog; if the
     * dialog is not to be shown either, the request ends. Otherwise the chain goes straight on.
     */
    private static boolean checkShowElderlyDialog(
        AppInfo app,
        RefInfo refInfo,
        UIContext context,
        String apkPath,
        boolean allowAutoDownload,
        boolean autoDownload
    ) {
        if (ElderChecker.INSTANCE.controlAutoDownloadByElderlyMode(
            context != null ? context.context() : null,
            refInfo,
            allowAutoDownload
        )) {
            if (ElderChecker.INSTANCE.isShowElderlyModeDialog(
                context != null ? context.context() : null,
                refInfo,
                allowAutoDownload
            )) {
                // The callback keeps only a weak reference so a pending dialog does not hold the
                // UI context; once it has been collected, a null context goes on, which skips the
                // network toast and the signature dialog in later steps.
                WeakReference<UIContext> contextWeakReference = new WeakReference<>(context);
                TranslucentActivity.showActivity(
                    new ResultReceiver(null) {
                        public void onReceiveResult(int resultCode, Bundle data) {
                            UIContext<?> uiContext = contextWeakReference.get();
                            // RESULT_OK records an install click and resumes the chain; any other
                            // result records a cancel click and stops.
                            if (resultCode == Activity.RESULT_OK) {
                                ElderChecker.INSTANCE.recordElderClick(
                                    uiContext != null ? uiContext.context() : null,
                                    refInfo,
                                    "elderControlInstall"
                                );
                                installAndReportDeeplinkToMSA(app, refInfo, uiContext, apkPath, autoDownload);
                            } else {
                                ElderChecker.INSTANCE.recordElderClick(
                                    uiContext != null ? uiContext.context() : null,
                                    refInfo,
                                    "elderControlCancel"
                                );
                            }
                        }
                    },
                    3);
            }
            // Reached both after the dialog was started and when no dialog is shown; in the second
            // case the request ends here.
            return false;
        } else {
            return installAndReportDeeplinkToMSA(app, refInfo, context, apkPath, autoDownload);
        }
    }

    /**
     * Signature step. A dialog appears only when an installed copy exists, its signature differs
     * and the context is an Activity; every other case goes straight to checkSpaceEnough.
     */
    public static boolean checkSignature(
        AppInfo app,
        RefInfo refInfo,
        UIContext<?> context,
        boolean autoDownload
    ) {
        // Guards against a null refInfo because this method is public and can be called without
        // going through the earlier steps.
        if (refInfo == null) {
            Log.i(TAG, "refInfo is null, return false to avoid NullPointException");
            return false;
        }

        // Stamped again because callers may enter here directly, not only through
        // checkAndInstallReady.
        updateRefInfo(refInfo, context, app);
        // A null or non-Activity context cannot host the dialog, so signatures are not compared
        // and space checking follows.
        if (context == null || !(context.context() instanceof Activity)) {
            return checkSpaceEnough(app, refInfo, context, autoDownload);
        }

        LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(app.packageName, true);
        if (localAppInfo == null || !app.isSignatureInconsistent()) {
            return checkSpaceEnough(app, refInfo, context, autoDownload);
        }

        ThreadUtils.runOnMainThread(() -> {
            SignatureInconsistentDialog dialog = new SignatureInconsistentDialog(
                context.context(),
                localAppInfo.packageName,
                refInfo.getRef()
            ) {
                // When the user uninstalled the old copy first, that is recorded on the app and in
                // the tracking params before the chain resumes at the space check.
                public void onContinueInstall(boolean uninstalled) {
                    if (uninstalled) {
                        app.hasUninstalledBeforeUpdate = true;
                        refInfo.addLocalOneTrackParams("uninstalled_before_update", true);
                    }
                    checkSpaceEnough(app, refInfo, context, autoDownload);
                }
            };
            // The market-installed variant is used when the installed copy came from the market or
            // is this client's own package; any other installer gets the variant that names the
            // installed app.
            if (localAppInfo.isInstalledByMarket() || TextUtils.equals(localAppInfo.packageName, context.context().getPackageName())) {
                dialog.showDialogForMarketInstalledApp();
            } else {
                dialog.showDialogForOtherInstalledApp(localAppInfo.getDisplayName());
            }
        });

        // False because the request continues, if at all, from the dialog callback.
        return false;
    }

    public static boolean checkSpaceEnough(
        AppInfo app,
        RefInfo refInfo,
        UIContext context,
        boolean autoDownload
    ) {
        // Both size inputs come from getApkSize, so the calculator receives the same value twice.
        long expansionSize = app.getApkSize();
        long apkSize = app.getApkSize();
        final long needExtraSize;
        if (MarketUtils.DEBUG_NO_SPACE_FOR_DOWNLOAD) {
            // for debug, return 100MB as a forced way to show dialog.
            needExtraSize = 104857600L;
        } else {
            needExtraSize = FileUtils.getDownloadAndInstallNeedSize(expansionSize, apkSize);
        }
        // Zero or a negative extra size counts as enough space; NoSpaceChecker weighs this with
        // the ref and the client config.
        boolean lowSpace = needExtraSize > 0;
        if (NoSpaceChecker.shouldShowNoSpaceDialog(
            refInfo,
            ClientConfig.get().allowShowNoSpaceDialogBeforeDownload,
            lowSpace
        )) {
            // The package and ref are joined as package/ref for the first placeholder; the extra
            // size fills the second.
            DownloadUtils.Logger.i(
                TAG, "download %s need extra size=%d", app.packageName
                    + "/" + refInfo.getRef(), needExtraSize
            );
            NoSpaceChecker.showNoSpaceDialog(
                new NoSpaceChecker.NoSpaceInfo(app.packageName, needExtraSize, "download_before"),
                onResult -> {
                    DownloadUtils.Logger.i(
                        TAG, "download %s with no space, onResult=%b", app.packageName, onResult
                    );
                    // Only a positive answer marks noSpaceBeforeDownload and continues to the
                    // multi-link step; a negative answer ends the request.
                    if (onResult) {
                        app.noSpaceBeforeDownload = true;
                        checkMultiLink(app, refInfo, context, autoDownload);
                    }
                }
            );
            // Set as soon as the dialog is requested, before the user answers; false is returned
            // because any download is arranged from the callback.
            app.hasShowNoSpaceDialog = true;
            return false;
        } else {
            return checkMultiLink(app, refInfo, context, autoDownload);
        }
    }

    /**
     * Describes a single app's download for security verification: third-party market info, a
     * target version code for non-normal app types and the download ref, with report params from
     * refInfo added last, so they overwrite any earlier entry under the same key.
     */
    public static Map<String, Object> collectSecurityCheckDownLoadParams(
        AppInfo app,
        RefInfo refInfo
    ) {
        Map<String, Object> downloadInfo = new ArrayMap<>();

        if (app.isFromThirdPartMarket()) {
            downloadInfo.put("extInfo", app.thirdpartDownloadInfo);
        }
        if (app.appType != AppInfo.APP_TYPE_NORMAL) {
            downloadInfo.put("targetVersionCode", app.versionCode);
        }
        downloadInfo.put("ref", refInfo.getDownloadRef());

        HashMap<String, Object> extraParams = UrlUtil.dealReportParams(refInfo.getExtraParams());
        if (extraParams != null) {
            downloadInfo.putAll(extraParams);
        }

        return downloadInfo;
    }

    public static void dismissInstallingAndRebootingDialog() {
        // Does nothing when no dialog is tracked; clearing the field after dismissal keeps a
        // second call from dismissing the same dialog again.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    /**
     * Keeps apps that can be installed or updated and are either idle or paused. Example: an app
     * mid-download is left out, while the same app once paused is kept and goes through
     * arrangeDownload again.
     */
    private static ArrayList<AppInfo> filterApps(Collection<AppInfo> appList) {
        ArrayList<AppInfo> filteredApps = new ArrayList<>();
        for (AppInfo app : appList) {
            if (app.canInstallOrUpdate()
                && (!isDownloadingOrInstalling(app)
                || DownloadInstallInfo.isPaused(app.packageName))) {
                filteredApps.add(app);
            }
        }

        return filteredApps;
    }

    /**
     * Depth-first search: the app itself first, then each known dependency in list order. Returns
     * the first busy display name. Returns null when the app is not a MIUI app, SDK or module, or
     * nothing is busy.
     */
    public static String getCurrentDownloadingOrInstallingDepenName(AppInfo app) {
        String content = null;
        if (app.appType == AppInfo.APP_TYPE_MIUI_APP
            || app.appType == AppInfo.APP_TYPE_MIUI_SDK
            || app.appType == AppInfo.APP_TYPE_MIUI_MODULE) {
            if (isDownloadingOrInstalling(app)) {
                return app.displayName;
            } else if (app.dependencies != null && app.dependencies.size() > 0) {
                for (String key : app.dependencies) {
                    // Dependency keys that AppInfo.get cannot resolve are skipped rather than
                    // treated as busy.
                    AppInfo info = AppInfo.get(key);
                    if (info == null) {
                        continue;
                    }

                    content = getCurrentDownloadingOrInstallingDepenName(info);
                    // The platform TextUtils counts both null and empty as not found, so the
                    // search moves on to the next dependency.
                    if (!android.text.TextUtils.isEmpty(content)) {
                        return content;
                    }
                }
            }
        }

        return content;
    }

    /**
     * Runs the privacy check for each app in turn, each continuing to installAllEach, and after
     * the loop starts one security verification that covers the whole list instead of one per app.
     */
    private static void installAll(
        List<AppInfo> appList,
        RefInfo refInfo,
        UIContext context
    ) {
        for (AppInfo appInfo : appList) {
            PrivacyCheckHelperKt.checkPrivacy(
                appInfo,
                refInfo,
                () -> {
                    return installAllEach(appInfo, refInfo, context);
                },
                () -> false,
                () -> {
                    return installAllEach(appInfo, refInfo, context);
                }
            );
        }

        // One verification covers the whole list, so its result applies to every package in it.
        if (refInfo.getControlParamAsBoolean("marketClientControlParam_need_security_check")) {
            checkSecurity(appList, refInfo);
        }
    }

    /**
     * Stamps the shared refInfo first, then gives each app its own deep copy, so the stamped
     * params are included but one app's OneTrack params never reach another app's request.
     */
    private static boolean installAllEach(AppInfo appInfo, RefInfo refInfo, UIContext context) {
        updateRefInfo(refInfo, context, appInfo);

        RefInfo appRefInfo = refInfo.deepClone();
        appRefInfo.addLocalOneTrackParams(appInfo.getOneTrackParam());

        return arrangeDownload(appInfo, appRefInfo);
    }

    private static boolean installAndReportDeeplinkToMSA(
        AppInfo info,
        RefInfo refInfo,
        UIContext context,
        String apkPath,
        boolean autoDownload
    ) {
        // Only an immediate true result is reported; requests resumed later from a dialog callback
        // do not come back through here.
        boolean ready = checkAndInstallReady(info, refInfo, context, apkPath, autoDownload);
        if (ready && info != null && refInfo != null) {
            DeepLinkUtilsKt.reportDeepLinkToMSA(AppGlobals.getContext(), info, refInfo);
        }
        return ready;
    }

    public static boolean isDownloadingOrInstalling(DownloadInstallInfo dii) {
        // An entry counts as busy only if it exists, is not delayed, is not waiting for a manual
        // install and is not finished; delayed and manual-install entries count as idle.
        return dii != null
            && !dii.isDelayed
            && !dii.needInstallManually
            && !dii.isFinished();
    }

    public static boolean isDownloadingOrInstallingByPackageName(String pkgName) {
        // A package with no tracked entry is reported idle.
        return isDownloadingOrInstalling(DownloadInstallInfo.get(pkgName));
    }

    /**
     * A normal app checks only itself. MIUI apps, SDKs and modules also search their dependencies
     * recursively. Any other type is reported as idle.
     */
    public static boolean isDownloadingOrInstallingWithDepen(AppInfo app) {
        boolean result = false;

        switch (app.appType) {
            case AppInfo.APP_TYPE_NORMAL:
                result = isDownloadingOrInstalling(app);
                break;
            case AppInfo.APP_TYPE_MIUI_APP:
            case AppInfo.APP_TYPE_MIUI_SDK:
            case AppInfo.APP_TYPE_MIUI_MODULE:
                result = isDownloadingOrInstalling(app);
                // A busy app ends the search before its dependencies are looked at.
                if (result) {
                    break;
                } else if (app.dependencies != null && app.dependencies.size() > 0) {
                    for (String key : app.dependencies) {
                        AppInfo info = AppInfo.get(key);
                        if (info == null) {
                            continue;
                        }

                        // The recursive call means a normal-type dependency checks only itself,
                        // while a dependency of the listed types searches its own dependencies in
                        // turn.
                        result = isDownloadingOrInstallingWithDepen(info);
                        if (result) {
                            break;
                        }
                    }
                }
                break;
        }

        return result;
    }

    public static boolean needInstallImmediately(String packageName) {
        DownloadInstallInfo info = DownloadInstallInfo.get(packageName);
        // True only for a tracked entry that is delayed and whose ref asks for immediate install;
        // a missing entry or ref gives false.
        return info != null && info.refInfo != null && info.isDelayed
            && info.refInfo.needInstallImmediately();
    }

    private static boolean networkTypeWifi() {
        // Used only by the onlyWifi branch of checkAndInstallAll.
        return ConnectivityManagerCompat.getNetworkType() == NetworkType.TYPE_WIFI;
    }

    private static boolean shouldShowMeterdNetWorkConfirm() {
        // Used to decide whether the batch confirmation appears and, inside InstallAllDialog,
        // which message it shows.
        return ConnectivityManagerCompat.isMeteredNetworkConnected();
    }

    /**
     * Does nothing when any input is null. OK first shows the full-screen loading window and then
     * arranges the download with autoDownload false; Cancel only closes the dialog.
     */
    public static void showInstallAndRebootDialog(
        final Context context,
        final AppInfo appInfo,
        final RefInfo refInfo
    ) {
        if (context == null || appInfo == null || refInfo == null) {
            return;
        }

        // The dialog is built inside the runnable given to MarketApp.runOnMainThread, so this
        // method itself creates no views.
        MarketApp.runOnMainThread(
            new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                        context,
                        R.style.AlertDialog_Theme_DayNight
                    );
                    builder.setTitle(context.getString(R.string.miui_update_reboot_title));
                    builder.setMessage(
                        context.getString(R.string.miui_update_reboot_message, appInfo.displayName)
                    );
                    builder.setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showInstallingAndRebootingDialog(context);
                                arrangeDownload(appInfo, refInfo, false);
                            }
                        }
                    );
                    builder.setNegativeButton(android.R.string.cancel, null);

                    Dialog dialog = builder.create();
                    // Set before show so the dialog can appear over other apps:
                    // TYPE_APPLICATION_OVERLAY from Android O on, where the older
                    // TYPE_SYSTEM_ALERT is no longer allowed for app overlays, and
                    // TYPE_SYSTEM_ALERT before that.
                    dialog.getWindow().setType(
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                    );
                    dialog.show();
                }
            }
        );
    }

    /**
     * Asks whether to download a dependency that origAppName needs; any null input or an empty
     * depenMessage shows nothing.
     */
    public static void showInstallMiuiDepenDialog(
        final Context context,
        final AppInfo appInfo,
        final RefInfo refInfo,
        final String origAppName,
        final String depenMessage
    ) {
        if (context == null || appInfo == null || refInfo == null
            || TextUtils.isEmpty(depenMessage)) {
            return;
        }

        MarketApp.runOnMainThread(
            new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                        context, R.style.AlertDialog_Theme_DayNight
                    );
                    builder.setTitle(context.getString(R.string.miui_update_depen_title));
                    builder.setMessage(
                        context.getString(R.string.miui_update_depen_message,
                            origAppName, depenMessage)
                    );
                    builder.setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Arranged with autoDownload false, as in the reboot dialog.
                                arrangeDownload(appInfo, refInfo, false);
                            }
                        }
                    );
                    builder.setNegativeButton(
                        android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // A negative button click dismisses rather than cancels, so both
                                // this listener and the cancel listener below remove the
                                // dependency record for the app id, and back or an outside touch
                                // ends the same way as Cancel.
                                DownloadInstallInfo.removeDepended(appInfo.appId);
                            }
                        }
                    );
                    builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                DownloadInstallInfo.removeDepended(appInfo.appId);
                            }
                        }
                    );

                    Dialog dialog = builder.create();
                    dialog.getWindow().setType(
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                    );
                    dialog.show();
                }
            }
        );
    }

    /**
     * Builds an uncancelable full-screen loading window over other apps and stores it in
     * mLoadingDialog so dismissInstallingAndRebootingDialog can close it.
     */
    public static void showInstallingAndRebootingDialog(final Context context) {
        if (context == null) {
            return;
        }

        MarketApp.runOnMainThread(
            new Runnable() {
                public void run() {
                    mLoadingDialog = new AlertDialog.Builder(
                        context, R.style.LoadingDialog
                    ).create();
                    // Back cannot close it; within this class only
                    // dismissInstallingAndRebootingDialog does.
                    mLoadingDialog.setCancelable(false);
                    mLoadingDialog.getWindow().setType(
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                    );
                    WindowManagerCompat.addExtraFlags(mLoadingDialog.getWindow(), 1);
                    // Blur takes the place of dimming: blur is added and dim is cleared.
                    mLoadingDialog.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                    );
                    mLoadingDialog.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND
                    );

                    // The loading layout, full-screen size and centering are applied after show,
                    // once the dialog has built its own content, so they take its place.
                    mLoadingDialog.show();
                    mLoadingDialog.getWindow().setContentView(R.layout.loading_dialog);
                    mLoadingDialog.getWindow().setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT
                    );
                    mLoadingDialog.getWindow().setGravity(Gravity.CENTER);
                }
            }
        );
    }

    /**
     * Shows a tip built from three strings in which only the middle part acts as a link; any title
     * is accepted, but a null context shows nothing.
     */
    public static void showNeedSystemLibraryDialog(final Context context,
                                                   final String title) {
        if (context == null) {
            return;
        }

        MarketApp.runOnMainThread(
            new Runnable() {
                public void run() {
                    String msg1 = context.getString(R.string.need_system_library_1, title);
                    String msg2 = context.getString(R.string.need_system_library_2);
                    String msg3 = context.getString(R.string.need_system_library_3);
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    ssb.append(msg1).append(msg2).append(msg3);

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                        context, R.style.AlertDialog_Theme_DayNight
                    );
                    builder.setTitle(context.getString(R.string.dialog_title_install_tip));
                    builder.setMessage(ssb);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setCancelable(false);

                    AlertDialog dialog = builder.create();

                    // The span covers exactly msg2's characters, from msg1.length() to
                    // msg1.length() + msg2.length(); for example, a 10-character msg1 and a
                    // 6-character msg2 give 10 to 16. A tap opens feedback and closes this dialog.
                    ssb.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            MarketUtils.startFeedbackActivity(context, true);
                            dialog.dismiss();
                        }
                    }, msg1.length(),
                        msg1.length() + msg2.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );

                    // Colours the same range as the clickable span so the link stands out.
                    ssb.setSpan(
                        new ForegroundColorSpan(
                            context.getResources().getColor(R.color.user_agreement_hightlight_color)),
                        msg1.length(), msg1.length() + msg2.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );

                    dialog.getWindow().setType(
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                    );

                    dialog.show();

                    // Set after show, once the message view exists; without LinkMovementMethod the
                    // clickable span would not react to taps.
                    dialog.getMessageView().setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        );
    }

    /**
     * Sends an expose event for the batch dialog; when the helper returns a null map no event is
     * sent.
     */
    private static void trackDialogExpose(RefInfo refInfo) {
        HashMap<String, Object> params = OneTrackAnalyticUtils.Companion.createOneTrackParams(refInfo);
        if (params == null) {
            return;
        }

        params.put("item_type", "dialog");
        params.put("item_name", "update_all_dialog");
        OneTrackAnalyticUtils.trackEvent("expose", params);
    }

    /**
     * Mutates the caller's refInfo in place. Page ref, source package and ext are added only with
     * a UI context, and ext only when not already present. The client's own package gets the
     * force-update control; the auto-download and force-update-while-playing-music controls are
     * written on every call.
     */
    private static void updateRefInfo(RefInfo refInfo, UIContext<?> context, AppInfo app) {
        if (refInfo != null) {
            if (context != null) {
                refInfo.addExtraParam("pageRef", context.getPageRef());
                refInfo.addExtraParam("sourcePackage", context.getSourcePackage());
                refInfo.addExtraParamIfNotExist("ex", app.ext);
            }
            if (TextUtils.equals(app.packageName, AppGlobals.getPkgName())) {
                refInfo.addControlParam("marketClientControlParam_force_update", true);
            }
            refInfo.addControlParam("marketClientControlParam_auto_download", false);
            refInfo.addControlParam("marketClientControlParam_force_update_when_playing_music", true);
        }
    }

    /**
     * Permission gate before the manager call. Apps with expansion data need write storage: with a
     * foreground activity a refusal from the dialog helper returns false, and without one an
     * ungranted permission returns false with no prompt. The installed-apps helper is called
     * whenever an activity exists, but its result never blocks the download.
     */
    public static boolean arrangeDownload(AppInfo appInfo, RefInfo refInfo, boolean autoDownload) {
        Activity activity = ActivityMonitor.getCurrentActivity();
        if (appInfo.expansionSize > 0) {
            if (activity != null) {
                if (!MarketPermissionDialogKt.checkWriteStorageOrShowDialog(activity)) {
                    return false;
                }
                MarketPermissionDialogKt.checkGetInstalledAppOrShowDialog(activity);
            } else {
                if (!PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    return false;
                }
            }
        } else {
            if (activity != null) {
                MarketPermissionDialogKt.checkGetInstalledAppOrShowDialog(activity);
            }
        }

        // arrangeOrResume also lets paused downloads kept by filterApps carry on.
        return DownloadInstallManager.getManager().arrangeOrResume(appInfo, refInfo, autoDownload);
    }

    public static boolean checkAndInstall(
        AppInfo info,
        RefInfo refInfo,
        UIContext context,
        String apkPath,
        boolean allowAutoDownload
    ) {
        // Lets callers set allowAutoDownload while autoDownload stays true.
        return checkAndInstall(info, refInfo, context, apkPath, allowAutoDownload, true);
    }

    /**
     * Batch entry. Branches, in order: one requested app is checked for a busy dependency chain
     * and installed without a dialog; onlyWifi while on Wi-Fi installs at once; alwaysConfirm or a
     * metered connection shows InstallAllDialog with the callbacks; anything left installs at
     * once. Example: two apps, onlyWifi false, alwaysConfirm false, unmetered network gives a
     * direct install.
     */
    public static void checkAndInstallAll(
        List<AppInfo> appList,
        RefInfo refInfo,
        UIContext context,
        boolean onlyWifi,
        boolean update,
        boolean alwaysConfirm,
        Runnable callback_continue,
        Runnable callback_cancel
    ) {
        // Filtering comes first, so a list where nothing can be installed returns with no toast
        // and neither callback runs.
        ArrayList<AppInfo> filteredApps = filterApps(appList);
        if (filteredApps.isEmpty()) {
            return;
        }

        if (!ConnectivityManagerCompat.isConnected()) {
            // context is dereferenced here, so this overload needs a non-null UI context.
            MarketApp.showToast(context.context(), R.string.no_network_description_install, Toast.LENGTH_LONG);
            return;
        }

        // The single-app test uses the original list size; because filtering left at least one
        // app, that app is filteredApps.get(0) and appList holds only it.
        if (appList.size() == 1) {
            AppInfo info = filteredApps.get(0);
            if (checkAndShowMiuiDepenProcessing(info)) {
                return;
            }

            installAll(appList, refInfo, context);
        } else if (onlyWifi && networkTypeWifi()) {
            installAll(filteredApps, refInfo, context);
        } else if (alwaysConfirm || shouldShowMeterdNetWorkConfirm()) {
            // The dialog gets app ids only and rebuilds AppInfo objects from them when shown.
            new InstallAllDialog(
                context,
                refInfo,
                AppInfo.convertAppListToIdList(filteredApps),
                update
            ).showDialog(callback_continue, callback_cancel);
            // Exposure is tracked right after the dialog is requested, not when the user answers.
            trackDialogExpose(refInfo);
        } else {
            installAll(filteredApps, refInfo, context);
        }
    }

    public static boolean isDownloadingOrInstalling(AppInfo app) {
        return isDownloadingOrInstallingByPackageName(app.packageName);
    }

    public static boolean checkAndInstall(
        AppInfo info,
        RefInfo refInfo,
        UIContext context,
        String apkPath,
        boolean allowAutoDownload,
        boolean autoDownload
    ) {
        // The only null check at this entry; refInfo and context are passed on unchecked.
        if (info == null) {
            return false;
        }

        return checkForbidDownloadOfChild(
            info,
            refInfo,
            context,
            apkPath,
            allowAutoDownload,
            autoDownload
        );
    }

    /**
     * Starts one security verification for every package in the list. Names are joined with
     * commas, so apps a and b give "a,b"; ads is set if any app has ads "1"; download params are
     * sent only for a one-app list. A result of 1 cancels every package, and any other result
     * reports the check as finished for each one.
     */
    public static void checkSecurity(List<AppInfo> appList, RefInfo refInfo) {
        if (appList == null || appList.isEmpty()) {
            return;
        }

        StringBuilder pkg = new StringBuilder("");
        // A separate list because the callback works per package, not on the joined string.
        final ArrayList<String> packages = new ArrayList<>();
        boolean ads = false;
        for (AppInfo appInfo : appList) {
            pkg.append(appInfo.packageName).append(",");
            if ("1".equals(appInfo.ads)) {
                ads = true;
            }
            packages.add(appInfo.packageName); // store package names for later use
        }
        if (pkg.length() > 0) {
            // Drops the comma appended after the last name.
            pkg.deleteCharAt(pkg.length() - 1);
        }
        String packageNames = pkg.toString();
        if (!TextUtils.isEmpty(packageNames)) {
            Map<String, String> vParam = new NonNullMap<String, String>(new ArrayMap<>());
            vParam.put("ref", refInfo.getRef());
            vParam.put("packageName", packageNames);
            vParam.put("behaviorType", "assc_download");
            if (ads) {
                vParam.put("ads", "1");
            }

            SecurityCheckManager.startVerify(
                refInfo,
                vParam,
                appList.size() == 1 ? collectSecurityCheckDownLoadParams(appList.get(0), refInfo) : null,
                result -> {
                    DownloadInstallManager manager = DownloadInstallManager.getManager();
                    if (result != 1) {
                        for (String packageName : packages) {
                            manager.onSecurityCheckFinished(packageName);
                        }
                    } else {
                        for (String packageName : packages) {
                            manager.cancel(packageName, 0);
                        }
                    }
                }
            );
        }
    }

    /**
     * Confirmation dialog for batch installs or updates. It keeps app ids, turns them back into
     * AppInfo when shown, and on continue runs installAll for that list; for updates it may add a
     * checkbox whose state is saved only when the user continues.
     */
    public static class InstallAllDialog {
        private UIContext uiContext;
        private RefInfo refInfo;
        private List<String> appIdList;
        /**
         * Read from settings when the dialog is shown, follows the checkbox while it is open, and
         * is written back on continue for updates.
         */
        private boolean autoUpdateAllViaWifi;
        private boolean isUpdate;

        public InstallAllDialog(
            UIContext context,
            RefInfo refInfo,
            List<String> appIdList,
            boolean isUpdate
        ) {
            this.uiContext = context;
            this.refInfo = refInfo;
            this.appIdList = appIdList;
            this.isUpdate = isUpdate;
        }

        /**
         * Records the current checkbox state as is_remembered with each click; uiContext must be
         * non-null.
         */
        private void trackUpdateClick(String action) {
            AnalyticsUtils.trackEvent(
                "COUNT_ONLY_CLICK",
                action,
                AnalyticParams.commonParams()
                    .addAll(uiContext.getAnalyticsParams())
                    .addExt("is_remembered", autoUpdateAllViaWifi)
            );
        }

        public void showDialog(Runnable callback_continue, Runnable callback_cancel) {
            final Context context = uiContext.context();
            // The id list must resolve to at least one app, as the first entry is read directly.
            // At most two names are shown; the rest count only through appList.size(). Example:
            // apps A, B, C give "A, B" and a count of 3.
            final List<AppInfo> appList = AppInfo.convertIdListToAppList(appIdList);
            String firstAppName = appList.get(0).displayName;
            if (appList.size() > 1) {
                firstAppName += ", " + appList.get(1).displayName;
            }

            int titleId = isUpdate ? R.string.upgrade_all_title : R.string.install_all_title;
            int messageId;
            String message;
            // On a metered connection the data message is used unless the active network is Wi-Fi,
            // which selects the metered Wi-Fi message instead.
            if (shouldShowMeterdNetWorkConfirm()) {
                messageId = isUpdate ? R.string.update_on_data_description
                    : R.string.install_on_data_description;
                NetworkInfo info = ((ConnectivityManager)MarketUtils.getSystemService(
                    Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                // a null active network info falls back to the data case.
                if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                    messageId = isUpdate ? R.string.update_on_metered_wifi_description
                        : R.string.install_on_metered_wifi_description;
                }
                // Both message kinds take the same arguments: the joined names first, then the app
                // count.
                message = context.getString(messageId, firstAppName, appList.size());
            } else {
                messageId = isUpdate ? R.string.upgrade_all_description
                    : R.string.install_all_description;
                message = context.getString(messageId, firstAppName, appList.size());
            }
            String title = context.getString(titleId);

            // The checkbox needs an update request on Client.isMiui() with normal auto-update not
            // disabled, and appears only while Wi-Fi auto-update is still off, so it always starts
            // unchecked.
            boolean shouldShowUpdateCheckBox = Client.isMiui() &&
                !ClientConfig.get().disableNormalAutoUpdate &&
                isUpdate;
            autoUpdateAllViaWifi = SettingsUtils.shouldAutoUpdateViaWifi();

            boolean showCheckbox = shouldShowUpdateCheckBox && !autoUpdateAllViaWifi;

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog_Theme_DayNight);
            if (showCheckbox) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE
                );
                LinearLayout updateAllCheckBox = (LinearLayout)inflater.inflate(
                    R.layout.auto_update_all_checkbox, null, false);
                CheckBox checkBox = (CheckBox)updateAllCheckBox.findViewById(
                    R.id.auto_update_via_wifi_checkbox
                );
                String wifiToWlan = AppGlobals.getString(R.string.pref_title_auto_update_via_wifi_checkbox);
                // The label and the message both pass through wifiToWLAN before display.
                checkBox.setText(TextUtils.wifiToWLAN(wifiToWlan));
                checkBox.setChecked(autoUpdateAllViaWifi);
                checkBox.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            autoUpdateAllViaWifi = isChecked;
                            trackUpdateClick("upgradeAllButton_toggleAutoUpdate");
                        }
                    }
                );
                builder.setView(updateAllCheckBox);
            }
            builder.setTitle(title);
            builder.setMessage(TextUtils.wifiToWLAN(message));
            builder.setPositiveButton(
                R.string.install_btn_continue,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // For updates the flag is saved even when no checkbox was shown, writing
                        // back the value just read; turning it on also turns on silent install,
                        // while leaving it off does not change silent install.
                        if (isUpdate) {
                            SettingsUtils.setAutoUpdateViaWifi(autoUpdateAllViaWifi);
                            trackUpdateClick("upgradeAllButton_confirm");
                            if (autoUpdateAllViaWifi) {
                                SettingsUtils.setSilentInstall(true);
                            }
                        }
                        // installAll gets the list built when the dialog opened, so privacy checks
                        // and verification cover exactly the apps the message counted.
                        InstallChecker.installAll(appList, refInfo, uiContext);
                        // Callbacks run only after installAll has been started, and null callbacks
                        // are skipped.
                        if (callback_continue != null) {
                            callback_continue.run();
                        }
                    }
                }
            );
            builder.setNegativeButton(
                R.string.install_btn_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel on an install dialog tracks nothing; only update dialogs record
                        // the cancel click.
                        if (isUpdate) {
                            trackUpdateClick("upgradeAllButton_cancel");
                        }
                        if (callback_cancel != null) {
                            callback_cancel.run();
                        }
                    }
                }
            );
            builder.show();
        }
    }
}
