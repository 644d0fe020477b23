/*
 * Loads the detail of one app in two stages: a cached stage that builds a result from
 * AppInfo.get(appId), offered only when marketType is empty, and a server stage that sends refInfo
 * fields, installed-copy data and the app identifiers, then parses the reply into an
 * AppDetailResult. Both tasks read appId, packageName, marketType and refInfo when they run, so
 * the caller must set these first. marketType decides both the endpoint and whether the cached
 * stage exists. hasData accepts a result only once its AppInfo reports hasExtra().
 */
package com.xiaomi.appuniverse.viewmodels

import android.text.TextUtils
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.data.DataParser
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import org.json.JSONObject

open class AppDetailViewModel : BaseTaskViewModel<AppInfo, AppDetailResult>() {

    var appId: String? = null
    var packageName: String? = null
    var marketType: String? = null
    var refInfo: RefInfo? = null
    override val TAG = "AppDetailViewModel"

    override var mNeedDatabase: Boolean = true

    /**
     * When marketType is set this returns null, so that case has no cached stage task.
     */
    override fun getDatabaseViewModelTask(): DatabaseViewModelTask? {
        // Cached data is only used when no third-party market type is set
        if (TextUtils.isEmpty(marketType)) {
            return DetailDatabaseViewModelTask()
        }
        return null
    }

    override var mNeedServer: Boolean = true

    override fun getUpdateViewModelTask(): UpdateViewModelTask {
        return DetailUpdateViewModelTask()
    }

    inner class DetailDatabaseViewModelTask : DatabaseViewModelTask() {
        /**
         * Ignores its argument, since loadFromDB yields null, and looks up AppInfo.get(appId)
         * instead; an empty appId gives no result.
         */
        override fun parseResult(list: AppInfo?): AppDetailResult? {
            if (appId.isNullOrEmpty()) {
                return null
            }
            val appDetailResult = AppDetailResult()
            appDetailResult.appInfo = AppInfo.get(appId)
            return appDetailResult
        }

        override fun loadFromDB(): AppInfo? {
            return null
        }
    }

    inner class DetailUpdateViewModelTask : UpdateViewModelTask() {
        override suspend fun getResponse(): JSONObject? {
            val parameter = Parameter()
            // Referral fields are sent only when ref is non-empty, with refPosition sent in its
            // string form.
            if (!refInfo?.ref.isNullOrEmpty()) {
                parameter.add("ref", refInfo?.ref)
                parameter.add("refPosition", refInfo?.refPosition.toString())
                parameter.addMultiParams(refInfo?.extraParams)
            }

            // add param oldVerCode and oldApkHash
            val appInfo = AppInfo.get(appId)
            // When LocalAppManager reports the package as updateable against the known
            // versionCode, the local copy's sourceMD5 and version code go out as oldApkHash and
            // oldVersionCode.
            appInfo?.let {
                if (LocalAppManager.getManager()
                        .isUpdateable(it.packageName, it.versionCode)
                ) {
                    val localAppInfo =
                        LocalAppManager.getManager().getLocalAppInfo(it.packageName, true)
                    // This inner it is the local install record, not the AppInfo above.
                    localAppInfo?.let {
                        parameter.add("oldApkHash", it.sourceMD5)
                        parameter.add("oldVersionCode", it.versionCode.toString())
                    }
                }
            }
            // Without a marketType the app is identified by packageName and appId; with one,
            // marketType is added and a missing appId becomes "0". Each call passes a HashMap copy
            // of the parameters.
            return if (marketType.isNullOrEmpty()) {
                parameter.add("packageName", packageName)
                parameter.add("appId", appId)
                CoroutineRepository.getOldAppDetail(HashMap(parameter.params))
            } else {
                parameter.add("marketType", marketType)
                CoroutineRepository.getThirdPartAppDetail(
                    appId ?: "0",
                    HashMap(parameter.params)
                )
            }

        }

        override fun parseResult(json: JSONObject?): AppDetailResult? {
            val appInfo = DataParser.getAppDetail(json)
            // Both a parsed AppInfo and an "app" object are required; the related and
            // same-developer lists are read from that object.
            if (appInfo == null || json == null) {
                return null
            }
            val jsonApp = json.optJSONObject("app") ?: return null
            val relateAppList = DataParser.getRelateAppList(jsonApp)
            val sameDeveloperAppList = DataParser.getSameDeveloperAppList(jsonApp)

            val result = AppDetailResult()
            result.appInfo = appInfo
            result.relateApps = relateAppList
            result.sameDeveloperApps = sameDeveloperAppList
            result.hasMoreSameDeveloperApps = jsonApp.optBoolean("samDevAppHasMore")
            // If the keys are missing, needPermissions defaults to true, the auth code to 0 and
            // hasMoreSameDeveloperApps to false.
            result.needPermissions = jsonApp.optBoolean("needPerm", true)
            result.downloadAuthCode = jsonApp.optInt("grantCode", 0)

            return result
        }

    }

    override fun hasData(): Boolean {
        return super.hasData()
                && mResult?.appInfo != null
                && mResult?.appInfo?.hasExtra() == true
    }
}
