/*
 * Asks the server whether a delta patch exists for a local APK file and keeps only the patch URL
 * it returns. The archive is identified by package name, version code and the MD5 of the file.
 * Every failure returns the shared EMPTY_APK_PATCH_INFO: missing file, unparseable archive,
 * network error, null JSON or missing key. Callers therefore test hasPatch rather than null.
 */
package com.xiaomi.appuniverse.model;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.util.Coder;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;

import java.io.File;

import org.json.JSONObject;

/**
 * 该类主要描述安装包的热更信息
 */
public class ApkPatchInfo {
    private static final String TAG = "ApkPatchInfo";
    /**
     * Shared sentinel whose patchUrl stays empty, so hasPatch on it returns false.
     */
    public static ApkPatchInfo EMPTY_APK_PATCH_INFO = new ApkPatchInfo();
    private String patchUrl = "";

    private ApkPatchInfo() {
    }

    /**
     * 根据安装包的信息获取热更URL
     *
     * @param appId       应用市场的appId
     * @param apkFilePath 安装包路径
     * @return 返回热更信息
     */
    public static ApkPatchInfo getApkPatchInfoByAppId(String appId, String apkFilePath) {
        // The existence check runs before any package parsing or hashing, so an empty or stale
        // path returns at once.
        if (TextUtils.isEmpty(apkFilePath) || !new File(apkFilePath).exists()) {
            return EMPTY_APK_PATCH_INFO;
        }

        PackageInfo info = AppGlobals.getContext().getPackageManager()
                .getPackageArchiveInfo(apkFilePath, 0);
        // getPackageArchiveInfo gives null for a file that is not a parseable package, and then no
        // request is sent.
        if (info != null) {
            // Hashing reads the whole file and the request waits for its result code, so the
            // calling thread blocks for both.
            String md5 = Coder.encodeMD5(new File(apkFilePath));
            Connection connection = ConnectionBuilder.newConnection(Constants.DOWNLOAD_DIFF_URL);

            Parameter params = connection.getParameter();
            params.add("packageName", info.packageName);
            params.add("versionCode", info.versionCode);
            params.add("apkHash", md5);

            if (connection.requestJSON() == Connection.NetworkError.OK) {
                return parseJSON(connection.getResponse());
            }
        }
        return EMPTY_APK_PATCH_INFO;
    }

    private static ApkPatchInfo parseJSON(JSONObject json) {
        if (json == null) {
            return EMPTY_APK_PATCH_INFO;
        }
        try {
            ApkPatchInfo info = new ApkPatchInfo();

            // getString throws when diffFile is absent, which leads to the catch and the empty
            // sentinel. A present but empty value gives an object whose hasPatch is false.
            info.patchUrl = json.getString("diffFile");

            return info;
        } catch (Exception e) {
            Log.e(TAG, "Exception e: " + e);
            return EMPTY_APK_PATCH_INFO;
        }
    }

    /**
     * 是否具备热更URL
     *
     * @return 返回该URL是否存在
     */
    public boolean hasPatch() {
        return !TextUtils.isEmpty(patchUrl);
    }
}
