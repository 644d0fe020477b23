/*
 * Runs an Android bound service whose Binder stub lets other apps request app icons (optionally
 * masked), sized images, desktop folder recommendations and folder config, package category
 * lookups, APK verification results and a server-provided set. Each bind gets a new
 * MarketServiceImpl, but all instances share two static members: a package-archive info cache and
 * one thread pool. Most calls queue their work on that pool and answer through AIDL listeners or
 * ResultReceivers. The deprecated verification calls instead block the binder thread under a
 * partial wake lock while they poll the server. Every outgoing request goes through Connection or
 * ConnectionRSA, tagged with data-usage params that mark it as a third-party call, and responses
 * are parsed by DataParser.
 */
package com.xiaomi.appuniverse.data;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.market.sdk.ApkVerifyInfo;
import com.market.sdk.AppstoreAppInfo;
import com.market.sdk.DesktopFolderConfigCallbackAdapter;
import com.market.sdk.DesktopRecommendCallbackAdapter;
import com.market.sdk.DesktopRecommendInfo;
import com.market.sdk.IDesktopRecommendResponseListener;
import com.market.sdk.IImageCallback;
import com.market.sdk.IMarketService;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.common.image.Image;
import com.xiaomi.appuniverse.common.image.ImageFetcher;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.ConnectionRSA;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.data.networkstats.DataUsageEvent;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.util.Coder;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.ThreadExecutors;
import com.xiaomi.appuniverse.util.UserAgreement;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketService extends Service {
    private static final String TAG = "Service";
    /**
     * Parsed archive PackageInfo, keyed by the MD5 of path plus file length plus last-modified
     * time. A file rewritten in place with a new size or timestamp therefore gets a fresh entry
     * instead of stale data. No code here removes entries.
     */
    private static final Map<String, PackageInfo> sPkgInfoCache = CollectionUtils.newConconrrentHashMap();
    /**
     * One pool shared by every bound client, so asynchronous requests run off the binder thread
     * and the binder call returns at once; results come back later through callbacks.
     */
    private static final ThreadPoolExecutor sExecutor = ThreadExecutors.newCachedThreadPool(3, 100, 10,
            "MarketService");

    @Override
    public IBinder onBind(Intent intent) {
        // The stub keeps no per-instance state, so a new one per bind is cheap; all instances use
        // the static cache and executor.
        return new MarketServiceImpl();
    }

    /**
     * Binder implementation whose methods run on binder threads of this process when a client
     * calls through IMarketService; async methods hand their work to sExecutor.
     */
    class MarketServiceImpl extends IMarketService.Stub {
        public MarketServiceImpl() {
        }

        /**
         * Composes a masked icon and writes it to the cache file of decorated, which loadIcon
         * later turns into a shareable Uri. It returns without writing anything if that file
         * already exists, if either bitmap has dropped out of the memory cache, or if the two
         * sizes differ. Bitmaps are never reloaded from disk here.
         */
        final void decorateImage(Image icon, Image mask, Image decorated) {
            // The decorated image's cache file is both the output location and the "already done"
            // marker, so repeated requests for the same icon and mask skip the drawing.
            File path = new File(ImageFetcher.getImageFetcher().tryFetchCachedImage(decorated).getAbsolutePath());
            if (path.exists()) {
                return;
            }

            Bitmap iconBmp = icon.getMemoryCachedBitmap();
            Bitmap maskBmp = mask.getMemoryCachedBitmap();
            if (iconBmp == null || maskBmp == null) {
                return;
            }
            int iconWidth = iconBmp.getWidth();
            int iconHeight = iconBmp.getHeight();
            // Both bitmaps are drawn at the origin without scaling, so the sizes must match
            // exactly; for example, a 136x136 icon with a 144x144 mask is rejected.
            if (iconWidth != maskBmp.getWidth() || iconHeight != maskBmp.getHeight()) {
                Log.e(TAG, "Illegal bitmap size : this icon size is %d, the mask width is %d", iconWidth,
                        maskBmp.getHeight());
                return;
            }

            // ARGB_8888 keeps an alpha channel, which SRC_ATOP below needs in order to read the
            // icon's transparency.
            Bitmap decorateBmp = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(decorateBmp);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);

            canvas.drawBitmap(iconBmp, 0.0f, 0.0f, paint);
            // With SRC_ATOP the mask is painted only where the icon already has alpha, and the
            // result keeps the icon's alpha. The icon's outline survives and the mask covers only
            // its visible pixels.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(maskBmp, 0.0f, 0.0f, paint);
            ImageUtils.saveBitmap(decorateBmp, path);
            // Only the saved file is shared with callers, so the composed bitmap is freed right
            // after saving.
            decorateBmp.recycle();
        }

        /**
         * Picks the Image that stands for the decorated result. It takes the default icon's image
         * path and adds the MD5 of the mask URL as a second key, so each (icon, mask) pair maps to
         * its own cache file. An empty mask means the plain icon is the result.
         */
        final Image getDecorateIconImage(String appId, String mask) {
            // if mask is not defined , return original icon image , otherwise
            // get icon image
            Image icon = ImageUtils.getDefaultIcon(AppInfo.get(appId));
            if (TextUtils.isEmpty(mask)) {
                return icon;
            }

            return Image.get(icon.getImagePath(), Coder.encodeMD5(mask));
        }

        /**
         * Shared worker for the three loadDesktopRecommendInfo variants. On the executor it sends
         * the joined package names, the folder name and any local tab entries, then parses the
         * reply. It removes every recommended app that is already installed or has a
         * download/install record, and stamps the caller's folderId. The listener gets
         * onLoadSuccess whenever parsing produced an info object, even if filtering emptied its
         * list, and onLoadFailed otherwise. An exception, including a RemoteException thrown by
         * the listener, is only logged, so the caller then gets no callback.
         */
        private void loadDesktopRecommendInfoInner(final long folderId, final String folderName, final List<String> apps,
                final Map<String, String> localTabs, final IDesktopRecommendResponseListener listener) {
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        DesktopRecommendInfo info = null;
                        Connection connection = ConnectionBuilder.newConnection(Constants.DESKTOP_RECOMMEND_URL);
                        connection.setDataUsageParam(DataUsageEvent.PARAM_TAG, "MarketService.DesktopRecommend");
                        connection.setDataUsageParam(DataUsageEvent.PARAM_IS_THIRD_PARTY_CALL, DataUsageEvent.VALUE_TRUE);
                        Parameter params = connection.getParameter();
                        // The packageName parameter is left out when apps is null or empty.
                        // folderName is always added, even when it is null.
                        if (!CollectionUtils.isEmpty(apps)) {
                            params.add("packageName", TextUtils.join(",", apps));
                        }

                        params.add("folderName", folderName);
                        // Only the V3 entry point supplies localTabs; each key is sent verbatim as
                        // a parameter name beside packageName and folderName.
                        if (localTabs != null && !localTabs.isEmpty()) {
                            for (Map.Entry<String, String> entry : localTabs.entrySet()) {
                                params.add(entry.getKey(), entry.getValue());
                            }
                        }
                        Connection.NetworkError error = connection.requestJSON();
                        // Any error other than OK leaves info null, which ends in onLoadFailed
                        // below.
                        if (error == Connection.NetworkError.OK) {
                            JSONObject json = connection.getResponse();
                            info = DataParser.getDesktopRecommendInfo(json);
                            if (info != null && null != info.appInfoList && !info.appInfoList.isEmpty()) {
                                Iterator<AppstoreAppInfo> iter = info.appInfoList.iterator();
                                String pkgName = null;
                                // Filtering example: with recommendations [a, b, c], where a is
                                // installed and c has a DownloadInstallInfo record, only b is
                                // kept. Removal goes through the iterator, so the parsed list must
                                // allow it.
                                while (iter.hasNext()) {
                                    AppstoreAppInfo appInfo = iter.next();
                                    pkgName = appInfo.packageName;
                                    if (!LocalAppManager.getManager().isInstalled(pkgName, true)
                                            && DownloadInstallInfo.get(pkgName) == null) {
                                        continue;
                                    }

                                    iter.remove();
                                }
                                // keep the folderId
                                info.folderId = folderId;
                            }
                        }

                        if (info != null) {
                            listener.onLoadSuccess(info);
                        } else {
                            listener.onLoadFailed();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            });
        }

        /**
         * Returns archive info, reusing the cache when the file is unchanged. For example,
         * "/sdcard/a.apk" that is 1024 bytes long and was modified at 5000 is keyed by the MD5 of
         * "/sdcard/a.apk10245000". If the cached entry lacks signatures and getSigs is true, the
         * archive is parsed again with GET_SIGNATURES and the entry is replaced. An entry that
         * already has signatures also serves requests that don't need them.
         */
        private PackageInfo loadPackageInfo(String path, boolean getSigs) {
            PackageManager pm = AppGlobals.getContext().getPackageManager();
            File file = new File(path);
            String key = Coder.encodeMD5(path + file.length() + file.lastModified());

            PackageInfo info = sPkgInfoCache.get(key);
            if (info == null) {
                info = pm.getPackageArchiveInfo(path, getSigs ? PackageManager.GET_SIGNATURES : 0);
                sPkgInfoCache.put(key, info);
            } else if (getSigs && (info.signatures == null || info.signatures.length == 0)) {
                info = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
                sPkgInfoCache.put(key, info);
            }

            return info;
        }

        /**
         * Single exit for image callbacks: a null uri is reported as a failure. An exception from
         * the remote listener, such as a dead client process, is caught and logged so it never
         * reaches the image loader's callback thread. A null listener means nothing is sent.
         */
        final void notifyImageLoaded(String url, Uri uri, IImageCallback listener) {
            try {
                if (listener != null) {
                    if (uri != null) {
                        listener.onImageLoadSuccess(url, uri);
                    } else {
                        listener.onImageLoadFailed(url);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception when notify image loaded : " + e);
            }
        }

        /**
         * Polling continues only while both hold: fewer than 20,000 ms have passed since
         * startTime, which is when the original request began (not when polling began), and the
         * latest result has status 6. Any other status stops polling at once.
         */
        private boolean shouldFetchApkVerifyInfoByToken(ApkVerifyInfo info, long startTime) {
            long now = System.currentTimeMillis();
            if (now - startTime > 20000) {
                return false;
            }

            if (info.status == 6) {
                return true;
            }

            return false;
        }

        /**
         * Polls url with the token from the first response; the token is read once and reused.
         * Each round opens a new RSA connection and replaces info only when the request succeeds,
         * then sleeps 2000 ms whatever the outcome, so failed rounds keep the previous status and
         * the loop continues until the deadline. Example: if the first reply arrives at 1,500 ms
         * with status 6, polls follow about every two seconds after that, roughly ten rounds at
         * most, and the last parsed info is returned. An interruption propagates to the caller.
         */
        private ApkVerifyInfo tryFetchResultByToken(ApkVerifyInfo info, String url, long startTime)
                throws InterruptedException {
            String token = info.token;
            ConnectionRSA connection = null;
            while (shouldFetchApkVerifyInfoByToken(info, startTime)) {
                connection = ConnectionBuilder.newRSAConnection(url);
                connection.setDataUsageParam(DataUsageEvent.PARAM_TAG, "MarketService.tryFetchResultByToken");
                connection.setDataUsageParam(DataUsageEvent.PARAM_IS_THIRD_PARTY_CALL, DataUsageEvent.VALUE_TRUE);
                connection.getParameter().add("token", token);

                Connection.NetworkError error = connection.requestJSON();
                if (error == Connection.NetworkError.OK) {
                    info = DataParser.getApkVerifyInfo(connection.getResponse());
                }

                Thread.sleep(2000);
            }

            return info;
        }

        @Override
        public boolean allowConnectToNetwork() {
            // Both verification calls check this first and return null without any network access
            // when it is false.
            return UserAgreement.allowConnectNetwork();
        }

        @Override
        @Deprecated
        public ApkVerifyInfo getApkCheckInfo(String filePath, String refer, boolean update) {
            if (!allowConnectToNetwork()) {
                return null;
            }
            Context context = AppGlobals.getContext();
            // A partial wake lock keeps the CPU running through the network request and the
            // polling sleeps; the finally block releases it on every path, including the early
            // return inside the try.
            PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName());
            ApkVerifyInfo info = null;
            try {
                wakeLock.acquire();
                long startTime = System.currentTimeMillis();
                // The nonce and the timestamp are generated fresh for each call and are sent
                // together with the package facts.
                long nonce = new Random().nextLong();
                ConnectionRSA connection = null;
                PackageManager packageManager = context.getPackageManager();

                PackageInfo pkg = loadPackageInfo(filePath, false);
                if (pkg == null) {
                    return null;
                }

                connection = ConnectionBuilder.newRSAConnection(Constants.PI_INSTALLER_URL + "apkcheck");
                connection.setDataUsageParam(DataUsageEvent.PARAM_TAG, "MarketService.getApkCheckInfo");
                connection.setDataUsageParam(DataUsageEvent.PARAM_IS_THIRD_PARTY_CALL, DataUsageEvent.VALUE_TRUE);
                Parameter params = connection.getParameter();
                params.add("packageName", pkg.packageName);
                params.add("versionCode", pkg.versionCode);
                params.add("signatureHash", PkgUtils.loadPkgSignature(pkg));
                params.add("displayName", PkgUtils.loadAppLabelFromPath(pkg, filePath));
                params.add("installerPackage", refer);
                params.add("timeStamp", startTime);
                params.add("nonce", nonce);
                // Installer fields are sent only for a non-empty refer. getPackageInfo throws
                // NameNotFoundException when refer is not installed; that exception is caught
                // below and null is returned.
                if (!TextUtils.isEmpty(refer)) {
                    PackageInfo oldPackage = packageManager.getPackageInfo(refer, 0);
                    params.add("installerVersionCode", oldPackage.versionCode);
                    params.add("update", update);
                }
                // The error code is not checked here; the response is parsed whatever the outcome,
                // and DataParser decides what info looks like.
                connection.requestJSON();
                JSONObject json = connection.getResponse();
                info = DataParser.getApkVerifyInfo(json);

                // Follows up on the "apkcheckresult" endpoint; the return value replaces info only
                // if no exception is thrown.
                info = tryFetchResultByToken(info, Constants.PI_INSTALLER_URL + "apkcheckresult",
                        startTime);
            } catch (Exception e) {
                Log.e(TAG, "Exception e: " + e);
            } finally {
                wakeLock.release();
            }

            return info;
        }

        @Override
        @Deprecated
        public int getCategory(String[] pList) {
            if (pList == null || pList.length == 0) {
                return -1;
            }

            try {
                Connection connection = ConnectionBuilder.newConnection(Constants.DESKTOP_CATEGORY_QUERY_URL);
                connection.setDataUsageParam(DataUsageEvent.PARAM_TAG, "MarketService.getCategory");
                connection.setDataUsageParam(DataUsageEvent.PARAM_IS_THIRD_PARTY_CALL, DataUsageEvent.VALUE_TRUE);
                connection.getParameter().add("packageName", TextUtils.join(",", pList));
                if (connection.requestJSON() == Connection.NetworkError.OK) {
                    JSONObject json = connection.getResponse();
                    return json.getInt("categoryId");
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception when query category for packageList: " + pList);
            }

            return -1;
        }

        @Override
        public void getCategoryV2(final String[] pList, final ResultReceiver result) {
            if (pList == null || pList.length == 0) {
                throw new IllegalArgumentException("empty package list!");
            }

            if (result == null) {
                throw new IllegalArgumentException("no receiver to receive result!");
            }

            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Connection connection = ConnectionBuilder.newConnection(Constants.DESKTOP_CATEGORY_QUERY_URL);
                    connection.setDataUsageParam(DataUsageEvent.PARAM_TAG, "MarketService.getCategoryV2");
                    connection.setDataUsageParam(DataUsageEvent.PARAM_IS_THIRD_PARTY_CALL, DataUsageEvent.VALUE_TRUE);
                    connection.getParameter().add("packageName", TextUtils.join(",", pList));
                    Connection.NetworkError error = connection.requestJSON();
                    Bundle bundle = new Bundle();
                    int categoryId = -1;
                    String categoryName = null;
                    if (error == Connection.NetworkError.OK) {
                        try {
                            JSONObject json = connection.getResponse();
                            categoryId = json.getInt("categoryId");
                            categoryName = json.optString("categoryName");
                        } catch (JSONException e) {
                        }
                    }
                    bundle.putInt("categoryId", categoryId);
                    bundle.putString("categoryName", categoryName);

                    result.send(categoryId, bundle);
                }
            });
        }

        @Override
        public void getDesktopFolderConfig(final ResultReceiver result) throws RemoteException {
            final DesktopFolderConfigCallbackAdapter.ResultProxy proxy = new DesktopFolderConfigCallbackAdapter.ResultProxy(result);

            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Connection connection = ConnectionBuilder.newConnection(Constants.DESKTOP_FOLDER_CONFIG_URL);
                    connection.setDataUsageParam(DataUsageEvent.PARAM_TAG, "MarketService.getDesktopFolderConfig");
                    connection.setDataUsageParam(DataUsageEvent.PARAM_IS_THIRD_PARTY_CALL, DataUsageEvent.VALUE_TRUE);
                    Connection.NetworkError error = connection.requestJSON();
                    if (error == Connection.NetworkError.OK) {
                        JSONObject json = connection.getResponse();
                        proxy.onSuccess(json.toString());
                    } else {
                        proxy.onFailed(error.name());
                    }
                }
            });
        }

        @Override
        public String getEnableSettings() {
            // Returns the packageDisplayRegions field of the current PageConfig without any
            // network request.
            return PageConfig.get().packageDisplayRegions;
        }

        @Override
        @Deprecated
        public ApkVerifyInfo getVerifyInfo(String filePath, String refer, boolean update) {
            if (!allowConnectToNetwork()) {
                return null;
            }

            Context context = AppGlobals.getContext();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName());
            ApkVerifyInfo info = null;
            try {
                wakeLock.acquire();
                long startTime = System.currentTimeMillis();
                long nonce = new Random().nextLong();
                PackageManager packageManager = context.getPackageManager();
                ConnectionRSA connection = null;

                // Passing true makes the signatureHash below come from real signatures; it
                // upgrades a cached entry that was parsed without them.
                PackageInfo pkg = loadPackageInfo(filePath, true);
                if (pkg == null) {
                    return null;
                }

                connection = ConnectionBuilder.newRSAConnection(Constants.PI_INSTALLER_URL + "verify");
                connection.setDataUsageParam(DataUsageEvent.PARAM_TAG, "MarketService.getVerifyInfo");
                connection.setDataUsageParam(DataUsageEvent.PARAM_IS_THIRD_PARTY_CALL, DataUsageEvent.VALUE_TRUE);
                Parameter params = connection.getParameter();
                params.add("packageName", pkg.packageName);
                params.add("versionCode", pkg.versionCode);
                params.add("signatureHash", PkgUtils.loadPkgSignature(pkg));
                params.add("displayName", PkgUtils.loadAppLabelFromPath(pkg, filePath));
                params.add("installerPackage", refer);
                params.add("timeStamp", startTime);
                params.add("nonce", nonce);

                if (!TextUtils.isEmpty(refer)) {
                    PackageInfo installerPkg = packageManager.getPackageInfo(refer, 0);
                    params.add("installerVersionCode", installerPkg.versionCode);
                    params.add("update", update);
                }
                connection.requestJSON();

                JSONObject json = connection.getResponse();
                info = DataParser.getApkVerifyInfo(json);
                info = tryFetchResultByToken(info, Constants.PI_INSTALLER_URL + "verifyresult",
                        startTime);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e);
            } finally {
                wakeLock.release();
            }

            return info;
        }

        @Override
        @Deprecated
        public String getWhiteSet() {
            Connection connection = ConnectionBuilder.newConnection(Constants.PI_INSTALLER_URL + "judge");
            if (connection.requestJSON() == Connection.NetworkError.OK) {
                return connection.getResponse().toString();
            }
            return null;
        }

        @Override
        public void getWhiteSetV2(final ResultReceiver result) {
            if (result == null) {
                throw new IllegalArgumentException("no receiver to receive result!");
            }

            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    String whiteSet = getWhiteSet();
                    Bundle bundle = new Bundle();
                    bundle.putString("whiteSet", whiteSet);
                    result.send(1, bundle);
                }
            });
        }

        @Override
        public void loadDesktopRecommendInfo(long folderId, String folderName, List<String> apps, IDesktopRecommendResponseListener callback) {
            loadDesktopRecommendInfoInner(folderId, folderName, apps, null, callback);
        }

        @Override
        public void loadDesktopRecommendInfoV2(long folderId, String folderName, List<String> apps, ResultReceiver result)
                throws RemoteException {
            final DesktopRecommendCallbackAdapter.ResultProxy proxy = new DesktopRecommendCallbackAdapter.ResultProxy(result);
            loadDesktopRecommendInfoInner(folderId, folderName, apps, null, new IDesktopRecommendResponseListener() {
                @Override
                public void onLoadFailed() throws RemoteException {
                    proxy.onLoadFailed();
                }

                @Override
                public void onLoadSuccess(DesktopRecommendInfo info) throws RemoteException {
                    proxy.onLoadSuccess(info);
                }

                @Override
                public IBinder asBinder() {
                    return null;
                }
            });
        }

        @Override
        public void loadDesktopRecommendInfoV3(Bundle args, ResultReceiver result) throws RemoteException {
            final com.market.sdk.DesktopRecommendArgs data = new com.market.sdk.DesktopRecommendArgs(args);
            final DesktopRecommendCallbackAdapter.ResultProxy proxy = new DesktopRecommendCallbackAdapter.ResultProxy(result);
            loadDesktopRecommendInfoInner(data.getFolderId(), data.getFolderName(), data.getPackageNames(), data.getLocalTabs(), new IDesktopRecommendResponseListener() {
                @Override
                public void onLoadFailed() throws RemoteException {
                    proxy.onLoadFailed();
                }

                @Override
                public void onLoadSuccess(DesktopRecommendInfo info) throws RemoteException {
                    proxy.onLoadSuccess(info);
                }

                @Override
                public IBinder asBinder() {
                    return null;
                }
            });
        }

        @Override
        public void loadIcon(final String appId, final String mask, final IImageCallback listener) {
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    AppInfo appInfo = AppInfo.get(appId);
                    if (appInfo == null) {
                        appInfo = AppInfo.getFromServer(appId, null);
                        if (appInfo == null) {
                            return;
                        }
                    }
                    final Image decorated = getDecorateIconImage(appId, mask);
                    Uri uri = ImageUtils.getImageUriForShared(decorated);
                    if (uri != null) {
                        notifyImageLoaded(appId, uri, listener);
                    } else {
                        final Image icon = ImageUtils.getDefaultIcon(appInfo);
                        Map<String, String> params = CollectionUtils.newHashMap();
                        params.put(DataUsageEvent.PARAM_TAG, "MarketService.loadIcon");
                        params.put(DataUsageEvent.PARAM_IS_THIRD_PARTY_CALL, DataUsageEvent.VALUE_TRUE);
                        icon.setDataUsageParams(params);
                        ImageLoader.getImageLoader().loadImage(icon, new Image.ImageLoadCallback() {

                            @Override
                            public void onImageLoadCanceled(Image image) {
                                notifyImageLoaded(appId, null, listener);
                            }

                            @Override
                            public void onImageLoadFailed(Image image) {
                                notifyImageLoaded(appId, null, listener);
                            }

                            @Override
                            public void onImageLoadSuccessful(Image image) {
                                // When the loader delivered the bitmap but it has no shareable
                                // file, the in-memory bitmap is written to its cache path, so the
                                // Uri lookups that follow can find it.
                                if (ImageUtils.getImageUriForShared(image) == null) {
                                    File path = ImageFetcher.getImageFetcher().tryFetchCachedImage(image);
                                    if (!path.exists()) {
                                        ImageUtils.saveBitmap(image.getMemoryCachedBitmap(), path);
                                        ImageUtils.getImageUriForShared(image);
                                    }
                                }

                                if (!TextUtils.isEmpty(mask)) {
                                    // The mask is requested as a square of
                                    // sSystemIconCustomizerWidth on both sides; decorateImage then
                                    // accepts it only if the icon has exactly that size.
                                    final Image maskImg = ImageUtils.getImageWithSize(mask,
                                            ImageUtils.sSystemIconCustomizerWidth, ImageUtils.sSystemIconCustomizerWidth);
                                    Map<String, String> params = CollectionUtils.newHashMap();
                                    params.put(DataUsageEvent.PARAM_TAG, "MarketService.loadIcon.mask");
                                    params.put(DataUsageEvent.PARAM_IS_THIRD_PARTY_CALL, DataUsageEvent.VALUE_TRUE);
                                    maskImg.setDataUsageParams(params);
                                    ImageLoader.getImageLoader().loadImage(maskImg, new Image.ImageLoadCallback() {

                                        @Override
                                        public void onImageLoadCanceled(Image mask) {
                                            notifyImageLoaded(appId, null, listener);
                                        }

                                        @Override
                                        public void onImageLoadFailed(Image mask) {
                                            notifyImageLoaded(appId, null, listener);
                                        }

                                        @Override
                                        public void onImageLoadSuccessful(Image mask) {
                                            // The composition can be skipped, for example because
                                            // of a size mismatch or an evicted bitmap. In that
                                            // case the Uri lookup has no new file to find, and
                                            // whatever it returns is sent, with null reported as a
                                            // failure.
                                            decorateImage(icon, maskImg, decorated);
                                            Uri uri = ImageUtils.getImageUriForShared(decorated);
                                            notifyImageLoaded(appId, uri, listener);
                                        }
                                    });
                                } else {
                                    Uri uri = ImageUtils.getImageUriForShared(icon);
                                    notifyImageLoaded(appId, uri, listener);
                                }
                            }
                        });
                    }
                }
            });

        }

        @Override
        public void loadImage(final String url, final int w, final int h, final IImageCallback listener) {
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Image image = ImageUtils.getImageWithSize(url, w, h);
                    Map<String, String> params = CollectionUtils.newHashMap();
                    params.put(DataUsageEvent.PARAM_TAG, "MarketService.loadImage");
                    params.put(DataUsageEvent.PARAM_IS_THIRD_PARTY_CALL, DataUsageEvent.VALUE_TRUE);
                    image.setDataUsageParams(params);
                    ImageLoader.getImageLoader().loadImage(image, new Image.ImageLoadCallback() {

                        @Override
                        public void onImageLoadCanceled(Image image) {
                            notifyImageLoaded(url, null, listener);
                        }

                        @Override
                        public void onImageLoadFailed(Image image) {
                            notifyImageLoaded(url, null, listener);
                        }

                        @Override
                        public void onImageLoadSuccessful(Image image) {
                            Uri uri = ImageUtils.getImageUriForShared(image);
                            notifyImageLoaded(url, uri, listener);
                        }
                    });
                }
            });
        }

        @Override
        public void recordStaticsCountEvent(String key, String category) {
        }

        /**
         * Equals the 20,000 ms deadline that shouldFetchApkVerifyInfoByToken checks as a literal.
         */
        public static final int MAX_VERIFY_TIME = 20000; // 20s
    }
}
