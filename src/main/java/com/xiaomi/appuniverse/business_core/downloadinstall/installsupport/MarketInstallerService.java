/*
 * An Android service that lets other apps request an APK install over a binder, and that also
 * refreshes the install permission config when started. Binding with the INSTALL action yields
 * MarketInstallerServiceImpl, whose installPackage copies the APK into the cache dir and checks
 * that the claimed caller package matches the binder uid. It then reads the APK's package name and
 * signature through ApkInfo, decides whether to grant, and submits the install.
 * MarketInstallObserverDelegate receives the platform result, checks the installed signature and
 * forwards the outcome to the caller's ResultReceiver. Each path records a downloadCompleteInstall
 * analytics event with its state.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport;

import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.market.pm.api.MarketConstants;
import com.market.pm.api.InstallCallback;
import com.market.pm.api.MarketInstallObserver;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.MarketPackageManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.InstallParams;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.LegacyParams;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.SessionParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.compat.PackageManagerCompat;
import com.xiaomi.appuniverse.service.ForegroundIntentService;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PkgUtils;

import market.install.service.MarketService;

import java.io.File;
import java.util.List;

public class MarketInstallerService
        extends ForegroundIntentService
        implements MarketConstants
{
    /**
     * A plain start intent carries no action; onHandleIntent treats any non-null intent as a
     * request to refresh DatabaseCache.
     */
    public static void tryFetchLatestConfig(Context context)
    {
        Intent intent = new Intent(context, MarketInstallerService.class);
        AppGlobals.startService(intent);
    }

    /**
     * Bundle key for the signature that a com.miui.core caller expects the APK to carry.
     */
    private static final String EXTRA_APK_SIGNATURE = "extra_apk_signature";
    public static final String TAG = "MarketInstallerService";

    public MarketInstallerService()
    {
        super(MarketInstallerService.class.getSimpleName());
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Any other action gets null, so such a bind provides no interface.
        if (TextUtils.equals(intent.getAction(), "com.xiaomi.market.action.INSTALL"))
        {
            return new MarketInstallerServiceImpl(MarketInstallerService.this);
        }
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        Log.i(TAG, "try fetch install guard config");
        DatabaseCache.CACHE.tryUpdateDatabaseCache();
    }

    /**
     * Wraps the caller's InstallCallback. When the install of the prepared package succeeds
     * (returnCode 1) but the installed signature differs from the APK's, the package is
     * uninstalled and -2 is reported instead. Every other result is forwarded unchanged after the
     * copied files are removed.
     */
    private static class MarketInstallObserverDelegate extends IPackageInstallObserver.Stub
    {
        private final InstallCallback mDelegate;
        private final ApkInfo mApkInfo;

        MarketInstallObserverDelegate(ApkInfo apkInfo, InstallCallback installCallback)
        {
            this.mApkInfo = apkInfo;
            this.mDelegate = installCallback;
        }

        @Override
        public void packageInstalled(String packageName, int returnCode) throws RemoteException
        {
            // An installed package whose signature differs from the prepared apk is removed again
            if (TextUtils.equals(mApkInfo.getApkPackageName(), packageName) && returnCode == 1 && !TextUtils.equals(mApkInfo.getApkSignature(), PkgUtils.getSignature(packageName)))
            {
                PackageManagerCompat.deletePackage(packageName, null, 0);
                Log.w(TAG, "Signature not same as target signature, delete it!");
                mDelegate.packageInstalled(packageName, -2);
                mApkInfo.cleanApkFile();
            }
            else
            {
                Log.i(TAG, "Installed " + packageName + ":" + returnCode);
                mApkInfo.cleanApkFile();
                // deleteCacheAPKFile removes the file at the original Uri, which installPackage
                // placed in the cache dir.
                mApkInfo.deleteCacheAPKFile();
                // A failing remote callback is logged here rather than thrown back into the
                // platform's observer call.
                try
                {
                    mDelegate.packageInstalled(packageName, returnCode);
                }
                catch (Exception e)
                {
                    Log.w(TAG, "invoke remote package installed fail.", e);
                }
            }
        }
    }

    /**
     * Binder endpoint created on each INSTALL bind, holding the service as its Context.
     */
    private static class MarketInstallerServiceImpl extends MarketService.InstallStub
    {
        private final Context mContext;

        public MarketInstallerServiceImpl(Context context)
        {
            this.mContext = context;
        }

        @Override
        public void installPackage(Uri uri, ResultReceiver resultReceiver, Bundle bundle) throws RemoteException
        {
            Log.i(TAG, "install package, uri = " + uri.toString() + " extras = " + bundle);
            MarketInstallObserver.ReceiverObserver receiverObserver = new MarketInstallObserver.ReceiverObserver(resultReceiver);

            ApkInfo apkInfoNew = null;
            // The caller package comes from the request extras and is accepted only after checkUid
            // below.
            InstallCaller caller = new InstallCaller(bundle.getString("extra_caller_package_name"));
            AnalyticParams analyticParams = AnalyticParams.commonParams();
            analyticParams.addExt("ref", caller.getPackageName());
            analyticParams.addExt("installAPKURL", uri.getPath());
            List<String> pathSegments = uri.getPathSegments();
            // Only URIs with more than one path segment are copied. The copy is named by the
            // decimal hashCode of the last segment, so two requests with the same last segment
            // share one cache path. With fewer segments, or when the copy fails, apkInfoNew stays
            // null.
            if (pathSegments.size() > 1)
            {
                String lastSegment = pathSegments.get(pathSegments.size() - 1);
                String cachePath = AppGlobals.getContext().getCacheDir().getAbsolutePath() + File.separator + lastSegment.hashCode();
                if (FileUtils.copyFromUri(uri, cachePath))
                {
                    apkInfoNew = new ApkInfo(mContext, Uri.fromFile(new File(cachePath)));
                }
                else
                {
                    Log.w(TAG, "copy apk file failed, use old path");
                }
            }
            // This early return reports only through analytics; the ResultReceiver gets no
            // callback.
            if (apkInfoNew == null)
            {
                Log.w(TAG, "apkInfo is null!");
                analyticParams.addExt("installAPKState", "installApkFailed apkInfo is null");
                AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "downloadCompleteInstall", analyticParams);
                return;
            }
            // Binder.getCallingUid is the uid of the process making this call, so the claimed
            // package must belong to that process.
            if (!caller.checkUid(Binder.getCallingUid()))
            {
                Log.w(TAG, "Uid not match!");
                receiverObserver.onRefuseInstall(null, -299);
                analyticParams.addExt("installAPKState", "installApkFailed uid not match");
                AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "downloadCompleteInstall", analyticParams);
                return;
            }
            // prepare resolves the copied file and reads its package name and signature, and every
            // later check uses those values.
            if (!apkInfoNew.prepare())
            {
                Log.w(TAG, "Apk unavailable!");
                receiverObserver.onRefuseInstall(null, -299);
                apkInfoNew.cleanApkFile();
                analyticParams.addExt("installAPKState", "installApkFailed Apk unavailable");
                AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "downloadCompleteInstall", analyticParams);
                return;
            }
            Log.i(TAG, "prepare validate [" + caller + " , " + apkInfoNew + "]");

            // checkCallingPermission tests the binder caller, not this app.
            boolean hasInternalApi = AppGlobals.getContext().checkCallingPermission(
                    "miui.permission.USE_INTERNAL_GENERAL_API") == PackageManager.PERMISSION_GRANTED;

            boolean granted = false;
            PackageInfo pkgInfo = caller.getPackageInfo();
            // A non-system caller without the internal API permission is granted only when it is
            // the game center SDK service installing its own package with a matching signature.
            // Any other caller is granted when it is com.miui.core and the APK signature equals
            // the EXTRA_APK_SIGNATURE extra, or when the APK signature equals the caller's own.
            // For example, a system caller signed S that installs an APK signed T is refused.
            if ((pkgInfo == null ? true : !PkgUtils.isSystem(pkgInfo))
                    && !hasInternalApi)
            {
                String gameCenterSdkPkg = "com.xiaomi.gamecenter.sdk.service";
                if (gameCenterSdkPkg.equals(caller.getPackageName()) && apkInfoNew.isSameSignature(caller.getSignature()) && gameCenterSdkPkg.equals(apkInfoNew.getApkPackageName()))
                {
                    Log.i(TAG, caller + " is gamecenter sdk service, default grant permission.");
                    granted = true;
                }
            }
            else
            {
                boolean sameExtraSignature = TextUtils.equals(apkInfoNew.getApkSignature(), bundle.getString(EXTRA_APK_SIGNATURE));
                if ("com.miui.core".equals(caller.getPackageName()) && sameExtraSignature)
                {
                    Log.i(TAG, "granted for " + caller.getPackageName());
                    granted = true;
                }
                else if (apkInfoNew.isSameSignature(caller.getSignature()))
                {
                    Log.i(TAG, caller + " is system app, default grant permission.");
                    granted = true;
                }
            }
            if (granted)
            {
                Log.i(TAG, "Perform install package : " + apkInfoNew.getApkPackageName());
                // Clears the caller's identity so the install call runs as this service; the
                // identity is restored right after submission.
                long ident = Binder.clearCallingIdentity();

                InstallParams params;
                // InstallParams.useSessionInstall picks session or legacy parameters for the file.
                // Both carry the package name, the caller as installer, and a delegate observer.
                if (InstallParams.useSessionInstall(apkInfoNew.getApkUri())) {
                    params = ((SessionParams) (new SessionParams())
                            .setPkgName(apkInfoNew.getApkPackageName())
                            .setInstaller(caller.getPackageName())
                            .setObserver(new MarketInstallObserverDelegate(apkInfoNew, receiverObserver)))
                            .setSessionSplits(SessionParams.createSessionSplits(apkInfoNew.getApkUri()));
                } else {
                    params = (new LegacyParams())
                            .setPkgName(apkInfoNew.getApkPackageName())
                            .setInstaller(caller.getPackageName())
                            .setUri(apkInfoNew.getApkUri())
                            .setObserver(new MarketInstallObserverDelegate(apkInfoNew, receiverObserver));
                }

                MarketPackageManager.get().installPackage(params);
                Binder.restoreCallingIdentity(ident);
                // Recorded as success once the request is submitted; the actual outcome arrives
                // later through the observer.
                analyticParams.addExt("installAPKState", "installApkSuccess");
                AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "downloadCompleteInstall", analyticParams);
            }
            else
            {
                // Uses the same -299 refusal code as the uid and prepare failures, but this time
                // with the APK's package name.
                receiverObserver.onRefuseInstall(apkInfoNew.getApkPackageName(), -299);
                apkInfoNew.cleanApkFile();
                analyticParams.addExt("installAPKState", "installApkFailed Permission Granted");
                AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "downloadCompleteInstall", analyticParams);
            }
        }
    }
}
