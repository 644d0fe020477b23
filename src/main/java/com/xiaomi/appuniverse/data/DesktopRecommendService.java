/*
 * Answers launcher-folder requests for app recommendations and their icons, which arrive as
 * intents to a foreground intent service and are answered by broadcast. onHandleIntent first
 * checks network consent, then dispatches by action. The list request queries the recommendation
 * server, drops apps that are already installed or have a download-install record, and broadcasts
 * parallel per-app arrays plus a cache time. The icon request loads each app's default icon
 * asynchronously and broadcasts one result per icon that loads. Every reply carries the caller's
 * folderId and, when the caller named its package, is limited to that package.
 */
package com.xiaomi.appuniverse.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.market.sdk.AppstoreAppInfo;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.common.image.Image;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.data.networkstats.DataUsageEvent;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.service.ForegroundIntentService;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.UserAgreement;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DesktopRecommendService extends ForegroundIntentService {

    private static final String TAG = "DesktopRecommendService";

    /**
     * The two request actions are matched in onHandleIntent; the two result actions are the
     * broadcasts sent back to the caller.
     */
    private static final String ACTION_REQUEST_APP_LIST = "com.xiaomi.appuniverse.DesktopRecommend";
    private static final String ACTION_DESKTOP_RECOMMEND_RESULT = "com.xiaomi.appuniverse.DesktopRecommendResult";
    private static final String ACTION_REQUEST_ICON = "com.xiaomi.appuniverse.DesktopRecommendIconRequest";
    private static final String ACTION_DESKTOP_RECOMMEND_ICON_RESULT = "com.xiaomi.appuniverse.DesktopRecommendIconResult";

    /**
     * Set, to false, only in the consent-denied reply; the successful list reply does not carry
     * this extra.
     */
    private static final String EXTRA_ALLOW_NETWORK = "allow_network";

    /**
     * Fallback cache time in milliseconds, 5 * 60 * 1000 = 300000, used when the server response
     * has no cacheTime; it is passed on to the caller in the result broadcast.
     */
    private static final long sDefaultCacheTime = 5 * 60 * 1000;

    public DesktopRecommendService() {
        super("DesktopRecommendService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = AppGlobals.getContext();
        String senderPackageName = intent.getStringExtra("senderPackageName");
        long folderId = intent.getLongExtra("folderId", -1);

        // The consent check runs before the action is read, so list and icon requests both get the
        // same denial broadcast on the list-result action, carrying folderId so the caller can
        // match it.
        if (!UserAgreement.allowConnectNetwork()) {
            Intent allowNetworkIntent = new Intent(ACTION_DESKTOP_RECOMMEND_RESULT);
            allowNetworkIntent.putExtra(EXTRA_ALLOW_NETWORK, false);
            allowNetworkIntent.putExtra("folderId", folderId);
            // Without a sender package the broadcast is implicit and reaches any receiver
            // registered for the action.
            if (!TextUtils.isEmpty(senderPackageName)) {
                allowNetworkIntent.setPackage(senderPackageName);
            }
            context.sendBroadcast(allowNetworkIntent);
            return;
        }

        String action = intent.getAction();

        // Any other action is ignored and gets no reply.
        if (TextUtils.equals(ACTION_REQUEST_APP_LIST, action)) {
            handleRecommendListRequest(intent);
        } else if (TextUtils.equals(ACTION_REQUEST_ICON, action)) {
            handleIconRequest(intent);
        }
    }

    private void handleRecommendListRequest(Intent intent) {
        String[] packageNameList = intent.getStringArrayExtra("packageNameList");
        String folderName = intent.getStringExtra("folderName");
        String senderPackageName = intent.getStringExtra("senderPackageName");
        long folderId = intent.getLongExtra("folderId", -1);
        int count = intent.getIntExtra("count", 0);

        // A package list or a folder name is required; with neither, the method logs and returns
        // without broadcasting, so the caller hears nothing.
        if ((packageNameList == null || (packageNameList.length == 0)) && TextUtils.isEmpty(folderName)) {
            Log.e(TAG, "IllegalArguments for DesktopRecommendService");
            return;
        }

        final Connection conn = ConnectionBuilder.newConnection(Constants.DESKTOP_RECOMMEND_URL);
        conn.setDataUsageParam(DataUsageEvent.PARAM_TAG, "DesktopFolder");
        conn.setDataUsageParam(DataUsageEvent.PARAM_IS_THIRD_PARTY_CALL, DataUsageEvent.VALUE_TRUE);

        Parameter param = conn.getParameter();
        if (packageNameList != null && packageNameList.length > 0) {
            // The packages go to the server as one comma-joined value, e.g. {"a.b", "c.d"} becomes
            // "a.b,c.d".
            String packageNames = TextUtils.join(",", packageNameList);
            param.add("packageName", packageNames);
        }
        if (!TextUtils.isEmpty(folderName)) {
            param.add("folderName", folderName);
        }
        // A missing or non-positive count adds no count parameter to the request.
        if (count > 0) {
            param.add("count", count);
        }

        // On any network error nothing is broadcast.
        if (conn.requestJSON() == Connection.NetworkError.OK) {
            JSONObject response = conn.getResponse();
            List<AppstoreAppInfo> appstoreAppInfos = DataParser.getDesktopRecommendList(response);
            // This check runs before filtering, so a list that becomes empty after installed apps
            // are removed still produces a broadcast, with zero-length arrays.
            if (appstoreAppInfos == null || appstoreAppInfos.isEmpty()) {return;}
            long cacheTime = response.optLong("cacheTime", sDefaultCacheTime);
            // Filtering must happen before the arrays are sized, so N counts only the apps that
            // remain.
            filterInstalledApps(appstoreAppInfos);

            final int N = appstoreAppInfos.size();
            String[] packageNames = new String[N];
            String[] iconUriList = new String[N];
            String[] titleList = new String[N];
            String[] appIdList = new String[N];
            String[] digestList = new String[N];
            int[] adsList = new int[N];
            String[] experimentalIdList = new String[N];
            // The arrays are parallel: index i describes the same app in each. Package name, id
            // and title come from the AppInfo looked up by appId, while ads, digest and
            // experimental id come from the server item.
            for (int i = 0 ; i < N; i++) {
                AppstoreAppInfo appstoreAppInfo = appstoreAppInfos.get(i);
                AppInfo appInfo = AppInfo.get(appstoreAppInfo.appId);
                packageNames[i] = appInfo.packageName;
                appIdList[i] = appInfo.appId;
                titleList[i] = appInfo.displayName;
                adsList[i] = appstoreAppInfo.ads;
                digestList[i] = appstoreAppInfo.digest;
                experimentalIdList[i] = appstoreAppInfo.experimentalId;
                Image image = ImageUtils.getDefaultIcon(appInfo);
                Uri imageUri = ImageUtils.getImageUriForShared(image);
                // An entry is null when no shareable URI exists for the icon.
                iconUriList[i] = imageUri != null ? imageUri.toString() : null;
            }
            Intent resultIntent = new Intent(ACTION_DESKTOP_RECOMMEND_RESULT);
            resultIntent.putExtra("packageNameList", packageNames);
            resultIntent.putExtra("titleList", titleList);
            resultIntent.putExtra("appIdList", appIdList);
            resultIntent.putExtra("uriList", iconUriList);
            resultIntent.putExtra("folderId", folderId);
            resultIntent.putExtra("digestList", digestList);
            resultIntent.putExtra("adsList", adsList);
            resultIntent.putExtra("experimentalIdList", experimentalIdList);
            resultIntent.putExtra("cacheTime", cacheTime);
            if (!TextUtils.isEmpty(senderPackageName)) {
                resultIntent.setPackage(senderPackageName);
            }
            AppGlobals.getContext().sendBroadcast(resultIntent);
        }
    }

    /**
     * Removes, in place through the iterator, every app that has a download-install record or that
     * LocalAppManager reports as installed; a null or empty list is left alone.
     */
    private void filterInstalledApps(List<AppstoreAppInfo> appInfos) {
        if (appInfos != null && !appInfos.isEmpty()) {
            for (Iterator<AppstoreAppInfo> it = appInfos.iterator(); it.hasNext();) {
                AppstoreAppInfo info = it.next();
                AppInfo appInfo = AppInfo.get(info.appId);
                boolean isInstalled = DownloadInstallInfo.get(appInfo.packageName) != null
                                      || LocalAppManager.getManager().isInstalled(appInfo.packageName, true);
                if (isInstalled) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Each appId that resolves to an AppInfo starts its own asynchronous icon load. Ids that do
     * not resolve are skipped silently, and an empty or missing id list returns at once.
     */
    private void handleIconRequest(Intent intent) {
        final String[] appIdList = intent.getStringArrayExtra("appIdList");
        if (appIdList == null || appIdList.length == 0) {return;}
        final long folderId = intent.getLongExtra("folderId", -1);
        final String senderPackageName = intent.getStringExtra("senderPackageName");

        for (String appId : appIdList) {
            final AppInfo appInfo = AppInfo.get(appId);
            if (appInfo != null) {
                Image icon = ImageUtils.getDefaultIcon(appInfo);
                // Tags the icon traffic the same way as the list request's connection.
                Map<String, String> params = CollectionUtils.newHashMap();
                params.put(DataUsageEvent.PARAM_TAG, "DesktopFolder");
                params.put(DataUsageEvent.PARAM_IS_THIRD_PARTY_CALL, DataUsageEvent.VALUE_TRUE);
                icon.setDataUsageParams(params);
                // The callbacks capture the final folderId, senderPackageName and appInfo, so each
                // result is tied to its own request even though loads finish in any order.
                ImageLoader.getImageLoader().loadImage(icon, new Image.ImageLoadCallback(){

                    @Override
                    public void onImageLoadSuccessful(Image img) {
                        Uri imageUri = ImageUtils.getImageUriForShared(img);
                        String[] uriList = new String[1];
                        String[] appIds = new String[1];
                        // A single pass fills the one-element arrays, so each broadcast reports
                        // exactly one app and the caller receives one broadcast per loaded icon.
                        for (int i = 0; i < 1; ++i) {
                            appIds[i] = appInfo.appId;
                            uriList[i] = imageUri != null ? imageUri.toString() : null;
                        }
                        Intent iconResultIntent = new Intent(ACTION_DESKTOP_RECOMMEND_ICON_RESULT);
                        iconResultIntent.putExtra("appIdList", appIds);
                        iconResultIntent.putExtra("uriList", uriList);
                        iconResultIntent.putExtra("folderId", folderId);
                        if (!TextUtils.isEmpty(senderPackageName)) {
                            iconResultIntent.setPackage(senderPackageName);
                        }
                        AppGlobals.getContext().sendBroadcast(iconResultIntent);
                    }

                    // Failure and cancellation send nothing, so the caller gets no reply for that
                    // appId.
                    @Override
                    public void onImageLoadFailed(Image img) {
                    }

                    @Override
                    public void onImageLoadCanceled(Image img) {
                    }

                });
            }
        }
    }
}
