/*
 * Downloads and installs a chosen web resource version for debugging. switchWebResVersion sends
 * the current client, tab and resource state plus the forced version to the resource config
 * endpoint and reads back the zip's md5 and location. It then downloads the zip into that
 * version's directory, checks the archive's md5, unzips it, and checks each unpacked top-level
 * file against md5conf.json. Only when all of these succeed are the new version and md5 saved, the
 * resource page white list updated, WebResourceManager refreshed and the update time recorded.
 * Failures end as toasts or log entries.
 */
package com.xiaomi.appuniverse.ui.debug;

import android.text.TextUtils;
import android.widget.Toast;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.common.network.milink.ProtocolTag;
import com.xiaomi.appuniverse.common.network.retrofit.repository.DefaultRepository;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.data.networkstats.DataUsageEvent;
import com.xiaomi.appuniverse.util.Coder;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.IOUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UriUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class DebugHelper {
  private static final String MD5_MAP_FILE_NAME = "md5conf.json";
  private static String TAG = "DebugHelper";
  /**
   * Endpoint for the resource config request, initialised from Constants.WEB_RES_URL.
   */
  private static String mWebResUrl = Constants.WEB_RES_URL;
  /**
   * Rewrites the white list only when the JSON carries a non-empty resourcePageMd5 that differs
   * from the stored one, so an unchanged list causes no preference write.
   */
  private static void checkAndUpdateWebResourceWhiteList(JSONObject resJson){
    String resourcePageMd5 = resJson.optString("resourcePageMd5");
    if(!TextUtils.isEmpty(resourcePageMd5)
        && !resourcePageMd5.equals(WebResourceManager.getManager().getWebResourceWhiteListMd5())){
      updateWebResourceWhiteList(resJson, resourcePageMd5);
    }
  }
  private static String getWebResDirPath(int versionCode) {
    return WebResourceManager.getManager().getWebResDirPath(versionCode);
  }
  private static String getWebResZipPath(int versionCode) {
    // The archive is saved inside the same directory it is later unzipped into and verified.
    return getWebResDirPath(versionCode) + "/web-res.zip";
  }
  protected static void switchWebResVersion(final Object versionCode) {
    ThreadUtils.runInAsyncTask(new Runnable() {
      @Override
      public void run() {
        try {
          // The version arrives as an Object and is parsed from its string form; a non-numeric
          // value throws NumberFormatException, which ends in the failure toast below.
          int forceVersion = Integer.parseInt(String.valueOf(versionCode));
          int curVersion = WebResourceManager.getManager().getWebResVersion();
          String webResMd5 = WebResourceManager.getManager().getWebResMd5();
          long pageConfigVersion = WebResourceManager.getManager().getPageConfigVersion();
          int clientVersion = WebResourceManager.getManager().getNewClientConfig().versionCode;

          Parameter params = new Parameter();
          params.add("clientConfigVersionCode", clientVersion);
          params.add("tabVersionCode", pageConfigVersion);
          params.add("resourceVersionCode", curVersion);
          params.add("productName", "miappuniverse");
          params.add("forceVersionCode", forceVersion);
          params.add("resourcePageMd5",WebResourceManager.getManager().getWebResourceWhiteListMd5());
          if(!TextUtils.isEmpty(webResMd5)){
            params.add("webResourceMd5",webResMd5);
          }
          if(MarketUtils.DEBUG_WEB_RES_WHITE_LIST){
            params.add("internalTest", true);
          }
          // execute() blocks until the response arrives; here it runs inside the async task
          // started above.
          Call<JSONObject> call = new DefaultRepository().getCommonServiceApi().getResConfigInfo(mWebResUrl, ProtocolTag.OKHTTP, params.getParams());
          Response<JSONObject> response = call.execute();

          if(!response.isSuccessful()) {
            MarketApp.showToast("下载资源文件失败", Toast.LENGTH_SHORT);
            return;
          }

          JSONObject json = response.body();
          if(json == null){
            MarketApp.showToast("下载资源文件失败", Toast.LENGTH_SHORT);
            return;
          }

          // The zip URL joins the top-level host with webResourceInfo.value. md5 and value are
          // required because getString throws if they are absent, while host falls back to an
          // empty string.
          JSONObject webResInfo = json.optJSONObject("webResourceInfo");
          String md5 = webResInfo.getString("md5");
          String value = webResInfo.getString("value");
          String host = json.optString("host");
          String zipUrl = UriUtils.connect(host, value);

          // The && short-circuits, so verification runs only after the download and unzip both
          // succeed.
          boolean success = tryDownloadWebResAndUnzip(forceVersion, md5, zipUrl) && verifyWebResMd5(forceVersion);
          if(success){
            // Preferences are written only after verification, so a failed switch leaves the
            // stored version and md5 as they were.
            PrefUtils.setIntSync("pref_web_res_version", forceVersion);
            PrefUtils.setStringSync("pref_web_res_md5",md5);
            checkAndUpdateWebResourceWhiteList(webResInfo);
            WebResourceManager.getManager().refresh();
            PrefUtils.setLong("last_web_res_update_time", System.currentTimeMillis());
          }
        } catch (Exception e) {
          MarketApp.showToast("切换资源文件失败", Toast.LENGTH_SHORT);
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Returns false without touching the disk when host or value is empty. Otherwise it deletes and
   * recreates the version directory, so files from an earlier attempt are not mixed in, and saves
   * the download as a file named by value. It returns true only when requestFile reports
   * NetworkError.OK.
   */
  private static boolean tryDownloadWebRes(int versionCode, String host, String value) {
    if (TextUtils.isEmpty(host) || TextUtils.isEmpty(value)) {
      return false;
    }

    final File fileDir = new File(getWebResDirPath(versionCode));
    if (fileDir.exists()) {
      FileUtils.remove(fileDir.getAbsolutePath());
    }

    fileDir.mkdirs();

    File targetFile = new File(fileDir.getAbsolutePath() + "/" + value);

    Connection conn = ConnectionBuilder.newSimpleBuilder(UriUtils.connect(host, "webres")).newConnection();
    // Marks the request as a file download tagged WebResource for data usage accounting.
    conn.setDataUsageParam(DataUsageEvent.PARAM_IS_FILE_REQUEST, DataUsageEvent.VALUE_TRUE);
    conn.setDataUsageParam(DataUsageEvent.PARAM_TAG, "WebResource");

    try {
      return conn.requestFile(targetFile) == Connection.NetworkError.OK;
    } catch (FileNotFoundException e) {
      Log.e(TAG, e.getMessage(), e);
    }
    return false;
  }

  private static boolean tryDownloadWebResAndUnzip(int versionCode, String md5, String url) {
    // The file name web-res.zip matches the path that getWebResZipPath later reads.
    if (tryDownloadWebRes(versionCode, url, "web-res.zip")) {
      return tryUnZipWebResMd5(versionCode,md5);
    }
    return false;
  }
  private static boolean tryUnZipWebResMd5(int versionCode, String md5){
    File zipFile = new File(getWebResZipPath(versionCode));
    // The zip must exist and its MD5 must equal the expected md5 before it is unzipped into the
    // version directory. A mismatch returns false without unpacking.
    return zipFile.exists() && TextUtils.equals(md5, Coder.encodeMD5(zipFile)) && FileUtils.unZip(zipFile.getAbsolutePath(), getWebResDirPath(versionCode));
  }
  /**
   * Reads only the first line of md5conf.json as a JSON object that maps file names to MD5 hashes.
   * It skips the map itself, page_configuration, the zip and all subdirectories; every other
   * top-level file must have an entry whose hash matches. A file with no entry makes getString
   * throw, which is caught and returns false. For example, an unpacked app.js missing from the map
   * fails the whole version.
   */
  private static boolean verifyWebResMd5(int versionCode) {
    BufferedReader bufferedReader = null;
    File webResDir = new File(getWebResDirPath(versionCode));
    if (!webResDir.exists() || !webResDir.isDirectory())  {
      return false;
    }
    File md5Cof = new File(webResDir.getAbsolutePath() + "/" + MD5_MAP_FILE_NAME);
    if(!md5Cof.exists()) {
      Log.e(TAG, "[verifyWebResMd5] : md5conf.json not exists!");
      return false;
    }
    try {
      bufferedReader = new BufferedReader(new FileReader(md5Cof));
      String content = bufferedReader.readLine();
      JSONObject md5Map = new JSONObject(content);
      for (File file : webResDir.listFiles()) {
        if(TextUtils.equals(file.getName(), MD5_MAP_FILE_NAME)
            || TextUtils.equals(file.getName(), "page_configuration")
            || TextUtils.equals(file.getName(), "web-res.zip")
            || file.isDirectory()) {
          continue;
        }
        String targetMd5 = md5Map.getString(file.getName());
        String fileMd5 = Coder.encodeMD5(file);
        if(TextUtils.equals(targetMd5, fileMd5)) {
          continue;
        }
        else {
          Log.e(TAG, "[verifyWebResMd5] : verify failed : " + file.getName() + " file md5 " + fileMd5 + " not match " + targetMd5);
          return false;
        }
      }
    }catch (Exception e){
      Log.e(TAG, "[verifyWebResMd5] : verify failed", e);
      return false;
    }finally {
      // Runs on every path out of the try block, including the early returns and the catch.
      IOUtils.closeQuietly(bufferedReader);
    }
    Log.i(TAG, "[verifyWebResMd5] : verify succeed!");
    return true;
  }
  private static void updateWebResourceWhiteList(JSONObject webResInfo, String resourcePageMd5) {

    // The list is replaced only when useResourcePage is an array, and duplicate names collapse
    // into one set entry. The md5 is stored only after the set is written, so a failed write keeps
    // the old md5 and a later comparison will try again.
    JSONArray jsonArray = webResInfo.optJSONArray("useResourcePage");
    if(jsonArray != null) {

      final Set<String> set = new HashSet<>();
      for (int i = 0; i < jsonArray.length(); i++) {
        set.add(jsonArray.optString(i));
      }
      boolean result = PrefUtils.setStringSetSync("resource_page_white_list", set);
      if(result){
        PrefUtils.setString("web_resource_whitelist_md5",resourcePageMd5);
      }
    }
  }
}
