/*
 * Checks several packages against the server and replies with the names of those needing an update
 * under packageNameList. An AtomicBoolean records whether the last check succeeded. It is written
 * only while Wi-Fi auto-update is off. While that setting is off and the flag is true,
 * canCheckUpdate refuses further calls on this instance.
 */
package com.xiaomi.appuniverse.data.marketcall

import android.os.Bundle
import com.xiaomi.appuniverse.business_core.update.auto.AutoUpdateTracker
import com.xiaomi.appuniverse.common.network.connection.NetworkException
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.SettingsUtils
import java.util.concurrent.atomic.AtomicBoolean

open class CheckAppsUpdate : BaseCheckUpdate() {
    private val isUpdateAppChecked = AtomicBoolean()

    override fun canCheckUpdate(callingPackage: String?): Boolean
    {
        return SettingsUtils.shouldAutoUpdateViaWifi() || !isUpdateAppChecked.get()
    }

    override fun checkUpdate(packageCheckList: List<String>, ref: String?): Bundle
    {
        val result = Bundle()
        val updatePackageNames = ArrayList<String>()
        val updateAppList = getUpdateAppList(packageCheckList, ref)
        for (app in updateAppList)
        {
            updatePackageNames!!.add(app.packageName)
        }
        result.putStringArrayList("packageNameList", updatePackageNames)
        return result
    }

    override fun getPackageCheckList(bundle: Bundle?): MutableList<String>?
    {
        // Returns null when the key is absent, which BaseCheckUpdate answers with result 5.
        return bundle?.getStringArrayList("packageNames")
    }

    private fun updateCheck(checked: Boolean) {
        if (!SettingsUtils.shouldAutoUpdateViaWifi()) {
            isUpdateAppChecked.set(checked)
        }
    }

    /**
     * Any exception is logged and yields an empty list, so callers get an empty packageNameList;
     * only a successful check is tracked and sets the flag.
     */
    fun getUpdateAppList(packageCheckList: List<String>, ref: String?): List<AppInfo> {
        var updateAppList = emptyList<AppInfo>()
        val localAppInfoList = getLocalAppInfoList(packageCheckList)
        try {
            updateAppList = LocalAppManager.getManager().checkUpdateFromServer(localAppInfoList, true, ref)
            AutoUpdateTracker.trackCheckUpdate(updateAppList, "third_check_apps", this.callerPackageName);
            updateCheck(true)
        } catch (e: NetworkException) {
            Log.e(TAG, "network exception when check apps update")
            updateCheck(false)
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
            updateCheck(false)
        }
        return updateAppList
    }

    companion object {
        const val TAG = "CheckAppsUpdate"
    }
}
