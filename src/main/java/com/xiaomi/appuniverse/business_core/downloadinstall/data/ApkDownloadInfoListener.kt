/*
 * Callback pair through which a metadata request reports back: success carries the parsed bundle
 * and raw JSON, failure a FailInfo and sometimes the bundle.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.data

import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppBundleInfo

import org.json.JSONObject

interface ApkDownloadInfoListener {
    fun onGetApkDownloadInfoSuccess(downloadInstallInfo: DownloadInstallInfo, appBundleInfo: AppBundleInfo, jobj: JSONObject)
    fun onGetApkDownloadInfoFail(downloadInstallInfo: DownloadInstallInfo, failInfo: FailInfo, appBundleInfo: AppBundleInfo? = null)
}
