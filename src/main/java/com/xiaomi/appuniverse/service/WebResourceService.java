/*
 * Background service that checks the server for a newer web resource bundle, page configuration
 * and client configuration, and brings the local copies up to date. onHandleIntent throttles
 * requests and picks the request URL into mWebResUrl, which checkAndUpdate and then
 * checkAndUpdateLocalResources use to send the local versions and dispatch each part of the reply.
 * A new web bundle goes into a per-version directory, either by patching the previous version's
 * zip with a downloaded diff or by a full zip download, and it is MD5-checked, unzipped and
 * verified file by file before the new version is stored in preferences. The pending request is
 * kept in the call field so onDestroy can cancel it.
 */
package com.xiaomi.appuniverse.service;

import android.content.Intent;
import android.os.Process;
import android.os.Trace;
import android.text.TextUtils;

import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.common.network.milink.ProtocolTag;
import com.xiaomi.appuniverse.common.network.retrofit.repository.DefaultRepository;
import com.xiaomi.appuniverse.data.OverlayedJSONObject;
import com.xiaomi.appuniverse.data.Patcher;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.data.networkstats.DataUsageEvent;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.Coder;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.IOUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.UserAgreement;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Only COMMAND_CHECK_AND_UPDATE_WEB_RES does any work; an intent with any other command value is
 * ignored after the throttle check.
 */
public class WebResourceService extends ForegroundIntentService {

    private static final String TAG = "WebResourceService";

    /**
     * A missing extra reads as -1 in onHandleIntent, which matches no command.
     */
    public static final String EXTRA_COMMAND = "extra_command";

    public static final int COMMAND_CHECK_AND_UPDATE_WEB_RES = 1;

    /**
     * When true, the three-minute throttle in onHandleIntent is skipped.
     */
    public static final String EXTRA_FORCE = "force";

    /**
     * Name of the MD5 map inside an unzipped bundle: a JSON object on its first line, keyed by
     * file name, that verifyWebResMd5 checks each top-level file against.
     */
    private static final String MD5_MAP_FILE_NAME = "md5conf.json";

    /**
     * The diff is downloaded into the new version's directory and deleted by
     * tryPatchWebResAndUnzip once patching has been tried.
     */
    private static final String DIFF_FILE_NAME = "resDiff.zip";

    /**
     * Holds the most recent server request so that onDestroy can cancel it; it is replaced on each
     * check.
     */
    private Call<JSONObject> call;

    /**
     * Set from the intent on every command, before checkAndUpdate sends the request to it.
     */
    private String mWebResUrl;

    public WebResourceService() {
        super("WebResourceService");
    }

    @Override
    public void onDestroy() {
        // Cancelling makes a blocked execute in checkAndUpdateLocalResources end with an
        // exception, which that method catches, returning false.
        if (call != null) {
            call.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if (MarketUtils.DEBUG_SILENCE_SCENE_ENABLE) {
            Log.i(TAG, "onHandleIntent DEBUG_SILENCE_SCENE_ENABLE:true");
            return;
        }

        // Lowers the priority of the thread handling this intent, since all network and file work
        // below runs on it.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        boolean forceUpdate = intent.getBooleanExtra(EXTRA_FORCE, false);
        // Example: with the last update at time T, an intent at T+120000 ms is dropped because
        // 120000 < 180000, while one at T+200000 proceeds.
        long lastUpdateTime = PrefUtils.getLong("last_web_res_update_time");
        // skip if checked within the last 3 minutes, unless forced
        if (!forceUpdate && System.currentTimeMillis() - lastUpdateTime < 180000L) {
            return;
        }

        int command = intent.getIntExtra(EXTRA_COMMAND, -1);
        if (command == COMMAND_CHECK_AND_UPDATE_WEB_RES) {
            Log.i(TAG, "start COMMAND_CHECK_AND_UPDATE_WEB_RES");
            // The "update_config_background" extra selects the background URL; otherwise the
            // normal one is used.
            boolean isSBackgroundProcess = intent.getBooleanExtra("update_config_background", false);
            if (isSBackgroundProcess) {
                mWebResUrl = Constants.WEB_RES_URL_BACKGROUND;
            } else {
                mWebResUrl = Constants.WEB_RES_URL;
            }
            // The trace section wraps the whole blocking check, so begin and end run on the same
            // thread.
            Trace.beginSection("WebResourceService.checkAndUpdate");
            checkAndUpdate();
            Trace.endSection();
        }
    }

    private void checkAndUpdate() {
        // Without user consent to network access nothing is requested and the updated flag is left
        // unchanged.
        if (!UserAgreement.allowConnectNetwork()) {
            return;
        }

        // check and update client config
        boolean webResUpdated = checkAndUpdateLocalResources();
        // The flag is recorded even when the refresh below is not done now.
        WebResourceManager.getManager().setWebResUpdated(webResUpdated);

        // check if need change web res now
        boolean shouldRefreshWebRes = shouldRefreshWebRes();
        Log.i(TAG, "checkAndUpdate localWebResUpdated = " + webResUpdated
                + ", shouldRefreshWebRes = " + shouldRefreshWebRes);
        // A refresh is tried only when something changed and the main activity is either not on
        // screen or does not exist.
        if (webResUpdated && shouldRefreshWebRes) {
            WebResourceManager.getManager().tryRefreshWebRes();
        }
    }

    /**
     * Sends the local versions and MD5s to mWebResUrl and applies each section of the reply.
     * Returns true when the web bundle or the page configuration was replaced; returns false on a
     * failed response, a null body or any exception, including a cancelled call.
     */
    private boolean checkAndUpdateLocalResources() {

        int oldResVersion = WebResourceManager.getManager().getWebResVersion();
        String oldResMd5 = WebResourceManager.getManager().getWebResMd5();

        long pageConfigVersion = WebResourceManager.getManager().getPageConfigVersion();
        int clientConfigVersion = WebResourceManager.getManager()
                .getNewClientConfig().versionCode;
        Parameter parameter = new Parameter();

        parameter.add("clientConfigVersionCode", clientConfigVersion);
        parameter.add("tabVersionCode", pageConfigVersion);
        parameter.add("resourceVersionCode", oldResVersion);
        parameter.add("productName", "miappuniverse");
        parameter.add("lastShowRankTime", WebResourceManager.getManager().getLastShowRankTime());
        parameter.add("subscribeGameTab", 1);
        parameter.add("resourcePageMd5", WebResourceManager.getManager().getWebResourceWhiteListMd5());
        // The bundle MD5 is sent only when one has been stored.
        if (!TextUtils.isEmpty(oldResMd5)) {
            parameter.add("webResourceMd5", oldResMd5);
        }

        if (MarketUtils.DEBUG_WEB_RES_WHITE_LIST) {
            parameter.add("internalTest", true);
        }
        DefaultRepository repository = new DefaultRepository();

        // Stored in the field before execute so onDestroy can reach it while this thread is
        // blocked.
        call = repository.getCommonServiceApi()
                .getResConfigInfo(mWebResUrl, ProtocolTag.OKHTTP, parameter.getParams());
        try {
            Response<JSONObject> response = call.execute();
            if (response.isSuccessful()) {

                Log.d(TAG, "Current pageConfigVersion = " + pageConfigVersion
                        + "\nclientConfigVersion = " + clientConfigVersion
                        + "\noldResVersion = " + oldResVersion
                        + "\noldResMd5 = " + oldResMd5);

                JSONObject resObj = response.body();

                if (MarketUtils.DEBUG) {
                    Log.i(TAG, "[checkAndUpdate] : response obj : " + resObj);
                }

                if (resObj == null) {
                    return false;
                }

                // parse web resource info from response
                JSONObject webResObj = resObj.optJSONObject("webResourceInfo");

                JSONObject pageConfigObj = resObj.optJSONObject("tabInfo");

                JSONObject clientConfigObj = resObj.optJSONObject("clientConfig");
                // Base URL that the relative bundle and diff paths in webResourceInfo are joined
                // to.
                String webResBaseUrl = resObj.optString("host");

                // record experiment id for analytics
                String useExpId = resObj.optString("useExpId");
                OneTrackParams.addUseExpId(useExpId);

                // The three updates run one after another and each returns false for its own null
                // section, so a missing section does not stop the others.
                boolean webResUpdated = checkAndUpdateWebRes(webResObj, webResBaseUrl, oldResVersion);
                boolean pageConfigUpdated = checkAndUpdatePageConfig(pageConfigObj, pageConfigVersion);
                // Client config is updated independently; the return value reflects the web
                // resources and the page config, which a refresh reads again.
                boolean clientConfigUpdated = checkAndUpdateClientConfig(clientConfigObj, clientConfigVersion);

                Log.i(TAG, "[updateClientConfig] : web res updated: " + webResUpdated
                        + ", page config updated: " + pageConfigUpdated
                        + ", client config updated: " + clientConfigUpdated);

                return webResUpdated || pageConfigUpdated;
            }
        } catch (Exception e) {
            // Any failure here, including cancellation or a malformed reply, means nothing is
            // reported as updated.
            Log.e(TAG, "[updateWebRes] Fetch webRes from server: " + e);
        }
        return false;
    }

    /**
     * Accepts the page configuration only when the MD5 of its "value" string equals the server's
     * "md5", then writes the string to page_configuration in the app files directory. localVersion
     * is used only in the log.
     */
    private boolean checkAndUpdatePageConfig(JSONObject pageConfigObj, long localVersion) {

        if (pageConfigObj == null) {
            return false;
        }

        Log.d(TAG, "pageConfigObj = " + pageConfigObj.toString());
        BufferedWriter bufferedWriter = null;
        try {
            // Absent "md5" or "value" keys throw JSONException, which is recorded and leads to
            // false.
            String serverMd5 = pageConfigObj.getString("md5");
            String pageConfigString = pageConfigObj.getString("value");
            String pageConfigMd5 = Coder.encodeMD5(pageConfigString);
            PageConfig pageConfig = new PageConfig(pageConfigString);

            // An empty value, empty MD5 or mismatch leaves the existing file untouched.
            if (!TextUtils.isEmpty(serverMd5) && !TextUtils.isEmpty(pageConfigString)
                    && TextUtils.equals(pageConfigMd5, serverMd5)) {
                String filePath = this.getFilesDir().getAbsolutePath() + "/page_configuration";
                // FileWriter truncates any previous file; the text reaches disk when the finally
                // block closes the writer after the return value is set.
                bufferedWriter = new BufferedWriter(new FileWriter(filePath));
                bufferedWriter.write(pageConfigString);
                Log.i(TAG, "[updatePageConfig] : updated success " + localVersion + " -> "
                        + pageConfig.versionCode);
                return true;
            } else {
                Log.e(TAG, "[updatePageConfig] : MD5 match failed for page config");
            }
        } catch (JSONException e) {
            ExceptionUtils.recordException("exception_parsingPageConfigFromServer", e);
        } catch (IOException e) {
            Log.e(TAG, e);
        } finally {
            IOUtils.closeQuietly(bufferedWriter);
        }
        return false;
    }

    /**
     * Updates the bundle whenever the server version differs from the local one, higher or lower:
     * with local 12 and server 13 a download runs, with server 12 only the white list is checked.
     * Returns true only after the new bundle is downloaded, unzipped, verified and its version
     * saved.
     */
    private boolean checkAndUpdateWebRes(JSONObject webResObj, String webResBaseUrl, int localVersion) {

        boolean webResUpdated = false;
        // Without a host the relative paths cannot be resolved, so nothing is done, not even the
        // white-list check.
        if (webResObj == null || TextUtils.isEmpty(webResBaseUrl)) {
            return webResUpdated;
        }

        try {
            int serverVersion = webResObj.getInt("versionCode");
            String md5 = webResObj.getString("md5");
            String value = webResObj.getString("value");
            // optString gives an empty string when "diffValue" is absent, which skips the diff
            // path.
            String diffValue = webResObj.optString("diffValue");

            if (serverVersion != localVersion) {

                boolean canDiffUpdate = false;
                long diffSize = 0;
                if (!TextUtils.isEmpty(diffValue)) {
                    // try to get web res diff first
                    String diffUrl = UriUtils.connect(webResBaseUrl, diffValue);
                    if (tryDownloadWebResDiff(serverVersion, diffUrl)) {
                        // The size is read before patching because tryPatchWebResAndUnzip deletes
                        // the diff file.
                        diffSize = getWebResDiffSize(serverVersion);
                        canDiffUpdate = tryPatchWebResAndUnzip(localVersion, serverVersion, md5);
                    }

                    Log.i(TAG, "[updateWebRes] : patch web res "
                            + (canDiffUpdate ? "succeed" : "failed")
                            + ", diffSize: " + diffSize);

                    if (!canDiffUpdate) {
                        // A failed patch leaves partial files; the directory is cleared before the
                        // full download.
                        FileUtils.remove(getWebResDirPath(serverVersion));
                    }
                }

                if (!canDiffUpdate) {
                    // download full web resources
                    String url = UriUtils.connect(webResBaseUrl, value);
                    // Reached when there is no diff or patching failed; a failed full download
                    // throws to the catch below, so the white-list check is skipped too.
                    if (!tryDownloadWebResAndUnzip(serverVersion, md5, url)) {
                        FileUtils.remove(getWebResDirPath(serverVersion));
                        throw new Exception("download web res failed");
                    }
                }

                // verify web resources md5
                if (!verifyWebResMd5(serverVersion)) {
                    FileUtils.remove(getWebResDirPath(serverVersion));
                    throw new Exception("verify web res failed");
                }

                // web resources updated, update resource version
                PrefUtils.setIntSync("pref_web_res_version", serverVersion);
                PrefUtils.setStringSync("pref_web_res_md5", md5);
                Log.i(TAG, "[updateWebRes] : updated success " + localVersion + " -> " + serverVersion);

                // Older bundle directories are cleaned up only after the new version is recorded.
                WebResourceManager.getManager().checkAndDeleteOlderDirs(localVersion, serverVersion);

                webResUpdated = true;
            }

            // Runs whether or not the version changed, but not after any exception above.
            checkAndUpdateWebResourceWhiteList(webResObj);

        } catch (Exception e) {
            Log.e(TAG, "[updateWebRes] Fetch webRes from server: " + e);
        }

        return webResUpdated;
    }

    /**
     * Updates the stored page white list only when the server sends a non-empty MD5 that differs
     * from the local one.
     */
    private void checkAndUpdateWebResourceWhiteList(JSONObject resObj) {
        String serverMd5 = resObj.optString("resourcePageMd5");
        String localMd5 = WebResourceManager.getManager().getWebResourceWhiteListMd5();
        if (TextUtils.isEmpty(serverMd5) || serverMd5.equals(localMd5)) {
            return;
        }

        updateWebResourceWhiteList(resObj, serverMd5);
    }

    /**
     * Returns 0 when no diff file is present.
     */
    private long getWebResDiffSize(int version) {
        File zipDiffFile = new File(getWebResDirPath(version), DIFF_FILE_NAME);
        return zipDiffFile.exists() ? zipDiffFile.length() : 0;
    }

    /**
     * Every bundle path in this class is derived from this per-version directory.
     */
    private String getWebResDirPath(int version) {
        return WebResourceManager.getManager().getWebResDirPath(version);
    }

    private String getWebResZipPath(int version) {
        return getWebResDirPath(version) + File.separator + "web-res.zip";
    }

    /**
     * False only when the main activity exists and is visible; in every other case the bundle may
     * be swapped now.
     */
    private boolean shouldRefreshWebRes() {
        boolean mainActivityInvisible = ActivityMonitor.mainActivityInvisible();
        boolean mainActivityExist = ActivityMonitor.mainActivityExist();
        Log.i(TAG, "mainActivityInvisible = " + mainActivityInvisible
                + ", mainActivityExist = " + mainActivityExist);
        return mainActivityInvisible || !mainActivityExist;
    }

    /**
     * Empties the version directory before downloading, so a full download replaces whatever a
     * failed diff attempt left there. Returns false for an empty URL or file name, a missing
     * target file, or any network error other than OK.
     */
    private boolean tryDownloadWebRes(int version, String url, String fileName) {

        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName)) {
            return false;
        }

        File targetDir = new File(getWebResDirPath(version));
        if (targetDir.exists()) {
            FileUtils.remove(targetDir.getAbsolutePath());
        }
        targetDir.mkdirs();
        File targetFile = new File(targetDir.getAbsolutePath()  + "/" + fileName);

        // config connection
        ConnectionBuilder builder = ConnectionBuilder.newSimpleBuilder(UriUtils.connect(url, "webres"));
        Connection connection = builder.newConnection();

        // set parameters
        connection.setDataUsageParam(DataUsageEvent.PARAM_IS_FILE_REQUEST, DataUsageEvent.VALUE_TRUE);
        connection.setDataUsageParam(DataUsageEvent.PARAM_TAG, "WebResource");


        try {
            Connection.NetworkError error = connection.requestFile(targetFile);
            return error == Connection.NetworkError.OK;
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Full download saved as web-res.zip, then checked against the expected zip MD5 and unzipped.
     */
    private boolean tryDownloadWebResAndUnzip(int version, String originMd5, String url) {

        if (tryDownloadWebRes(version, url, "web-res.zip")) {
            return tryUnZipWebResMd5(version, originMd5);
        }

        return false;
    }

    private boolean tryDownloadWebResDiff(int version, String url) {
        return tryDownloadWebRes(version, url, DIFF_FILE_NAME);
    }

    /**
     * Patching needs the old version's web-res.zip still on disk; if it or the diff is missing
     * this returns false and the caller falls back to a full download. The patched zip goes to the
     * new version's web-res.zip path and must then pass the same MD5 check as a full download.
     */
    private boolean tryPatchWebResAndUnzip(int oldVersion, int newVersion, String originZipMd5) {
        boolean updateSucceed = false;
        try {
            File oldWebResZip = new File(getWebResZipPath(oldVersion));
            File diffResZip = new File(getWebResDirPath(newVersion) + File.separator + DIFF_FILE_NAME);
            if (oldWebResZip.exists() && diffResZip.exists()) {
                String resultWebResPath = getWebResZipPath(newVersion);
                Patcher.patch(oldWebResZip.getAbsolutePath(), resultWebResPath, diffResZip.getAbsolutePath(), 1);
                updateSucceed = tryUnZipWebResMd5(newVersion, originZipMd5);
                // The diff is deleted once patching and unzipping have been tried, whatever their
                // outcome.
                diffResZip.delete();
            }
        } catch (Exception e) {
            ExceptionUtils.throwExceptionIfDebug(e);
        }
        return updateSucceed;
    }

    /**
     * True only when the zip exists, its MD5 equals the expected value and it unzips into the same
     * directory. The zip itself is kept there, where a later diff update uses it as the old zip to
     * patch.
     */
    private boolean tryUnZipWebResMd5(int version, String originZipMd5) {
        File webResZip = new File(getWebResZipPath(version));
        if (webResZip.exists()) {
            String downloadMd5 = Coder.encodeMD5(webResZip);
            if (TextUtils.equals(originZipMd5, downloadMd5)) {
                if (FileUtils.unZip(webResZip.getAbsolutePath(), getWebResDirPath(version))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Verifies the "value" string against "md5", skips an unchanged version, hands the new config
     * to ClientConfig and writes it to client_config in the app files directory. The stored JSON
     * carries the server's versionCode added to the parsed value.
     */
    private boolean checkAndUpdateClientConfig(JSONObject config, int localVersion) {

        if (config == null) {
            return false;
        }

        OverlayedJSONObject configObj;
        ClientConfig newConfig;
        try {
            String configInfo = config.getString("value");
            // The MD5 covers the raw string, so adding versionCode afterwards does not affect the
            // check.
            String configMd5 = Coder.encodeMD5(configInfo);
            String serverMd5 = config.getString("md5");

            // update new version info
            configObj = new OverlayedJSONObject(configInfo);
            // The outer versionCode is written into the parsed object, replacing any versionCode
            // the value contained.
            configObj.put("versionCode", config.getInt("versionCode"));
            // Parsing happens before the MD5 check, so malformed JSON ends in the catch and
            // returns false.
            newConfig = new ClientConfig(configObj);

            if (MarketUtils.DEBUG) {
                Log.v(TAG, "[updateClientConfig] : configInfo : " + configInfo);
                Log.v(TAG, "[updateClientConfig] : configInfo md5 : " + configMd5);
                Log.v(TAG, "[updateClientConfig] : server md5 :     " + serverMd5);
            }


            if (TextUtils.isEmpty(serverMd5) || TextUtils.isEmpty(configInfo)
                    || !TextUtils.equals(configMd5, serverMd5)) {
                Log.e(TAG, "[updateClientConfig] : MD5 match failed for client config");
                return false;
            }

            // Only equality is tested; a lower server version still replaces the local config.
            if (newConfig.versionCode == localVersion) {
                Log.i(TAG, "[updateClientConfig] : same client config version %d, do not update",
                        newConfig.versionCode);
                return false;
            }

            // The in-memory config is notified before the file is written, so an IOException below
            // returns false after this has already run.
            ClientConfig.get().onNewConfigChecked(newConfig);
        } catch (Exception e) {
            Log.e(TAG, "[updateClientConfig] : data error while updating client config", e);
            return false;
        }

        String filePath = this.getFilesDir().getAbsolutePath() + "/client_config";
        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(filePath));
            bufferedWriter.write(configObj.toString());
            Log.i(TAG, "[updateClientConfig] : updated success " + localVersion + " -> "
                    + newConfig.versionCode);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "[updateClientConfig] : io exception while writting client config", e);
        } finally {
            IOUtils.closeQuietly(bufferedWriter);
        }

        return false;
    }

    /**
     * A missing "useResourcePage" array changes nothing. An empty array removes the stored list;
     * otherwise its entries are stored as a set, so duplicates collapse. The new MD5 is saved only
     * after the list was written, so a failed write is retried on the next check, when the MD5s
     * still differ.
     */
    private void updateWebResourceWhiteList(JSONObject resObj, String serverMd5) {
        JSONArray useResourcePageArray = resObj.optJSONArray("useResourcePage");
        if (useResourcePageArray == null) {
            return;
        }

        boolean success = false;
        if (useResourcePageArray.length() == 0) {
            success = PrefUtils.removeSync("resource_page_white_list");
        } else {
            Set<String> set = new HashSet<>();
            for (int i = 0; i < useResourcePageArray.length(); i++) {
                set.add(useResourcePageArray.optString(i));
            }
            success = PrefUtils.setStringSetSync("resource_page_white_list", set);
        }
        if (success) {
            PrefUtils.setString("web_resource_whitelist_md5", serverMd5);
        }
    }

    /**
     * Compares each top-level regular file in the version directory with the MD5 map from
     * md5conf.json. Subdirectories and the map, page_configuration and web-res.zip are skipped. A
     * missing directory, a missing map, a file without an entry or any mismatch gives false.
     */
    private boolean verifyWebResMd5(int version) {
        File zipDir = new File(getWebResDirPath(version));
        BufferedReader bufferedReader = null;
        if (zipDir.exists() && zipDir.isDirectory()) {
            File md5MapFile = new File(zipDir.getAbsolutePath() + File.separator + MD5_MAP_FILE_NAME);
            if (!md5MapFile.exists()) {
                Log.e(TAG, "[verifyWebResMd5] : md5conf.json not exists!");
                return false;
            }
            try {
                bufferedReader = new BufferedReader(new FileReader(md5MapFile));
                // Only the first line is read, so the whole map must be on one line.
                String line = bufferedReader.readLine();
                JSONObject md5Map = new JSONObject(line);

                File[] files = zipDir.listFiles();
                for (File file : files) {
                    String fileName = file.getName();
                    // skip directories, the md5 map, the page configuration and the zip file
                    if (TextUtils.equals(fileName, MD5_MAP_FILE_NAME)
                            || TextUtils.equals(fileName, "page_configuration")
                            || TextUtils.equals(fileName, "web-res.zip")
                            || file.isDirectory()) {
                        continue;
                    }
                    // A file with no entry makes getString throw, which the catch turns into
                    // false.
                    String expectMd5 = md5Map.getString(file.getName());
                    String currentMd5 = Coder.encodeMD5(file);
                    if (!TextUtils.equals(expectMd5, currentMd5)) {
                        Log.e(TAG, "[verifyWebResMd5] : verify failed : " + file.getName()
                                + " file md5 " + currentMd5 + " not match " + expectMd5);
                        return false;
                    }
                }
                Log.i(TAG, "[verifyWebResMd5] : verify succeed!");
                return true;
            } catch (Exception e) {
                Log.e(TAG, "[verifyWebResMd5] : verify failed", e);
            } finally {
                IOUtils.closeQuietly(bufferedReader);
            }
        }

        return false;
    }
}
