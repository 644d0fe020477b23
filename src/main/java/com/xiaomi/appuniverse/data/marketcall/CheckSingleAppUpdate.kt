/*
 * Checks the package named by packageName in the bundle for an update. It replies with a result
 * code plus the installed version code and name. Only callers in ClientConfig's
 * checkSingleUpdateAllowSet pass canCheckUpdate. Other callers, and bundles without packageName,
 * get result 5 from BaseCheckUpdate.
 */
package com.xiaomi.appuniverse.data.marketcall

import android.os.Bundle
import com.belralin.playersdk.videoplayer.util.NetworkUtil
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.business_core.update.auto.AutoUpdateTracker
import com.xiaomi.appuniverse.common.network.connection.NetworkException
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.util.Log

class CheckSingleAppUpdate : BaseCheckUpdate() {


    override fun canCheckUpdate(callingPackage: String?): Boolean
    {
        return ClientConfig.get().checkSingleUpdateAllowSet.contains(callingPackage)
    }

    override fun checkUpdate(packageCheckList: List<String>, ref: String?): Bundle {
        val result = Bundle()
        val context = AppGlobals.getContext()
        // 0: update available, 1: no update or check failed, 3: network unavailable,
        // 4: no context, 5: no local app info
        var errCode = 1
        var oldVersionCode = -1
        var oldVersionName = ""
        val localAppInfoList = getLocalAppInfoList(packageCheckList)

        if (localAppInfoList.isEmpty())
        {
            errCode = 5
        }
        else
        {
            // Old version fields come from local info, so they are filled even when the check
            // later fails; without local info they stay -1 and empty.
            oldVersionCode = localAppInfoList[0].versionCode
            oldVersionName = localAppInfoList[0].versionName
            if (context == null)
            {
                errCode = 4
            }
            else if (NetworkUtil.isDisconnected(context))
            {
                errCode = 3
            }
            else
            {
                try
                {
                    val updateAppList = LocalAppManager.getManager().checkUpdateFromServer(localAppInfoList, true, ref)
                    // Reads only the first returned app, matching the single package requested; an
                    // empty server list throws and is caught below, leaving errCode 1.
                    errCode = if (updateAppList[0].canInstallOrUpdate()) 0 else 1
                    AutoUpdateTracker.trackCheckUpdate(updateAppList, "third_check_single_app", callerPackageName)
                }
                catch (e: NetworkException)
                {
                    Log.e(TAG, "network exception when check single update")
                }
                catch (e: Exception)
                {
                    Log.e(TAG, e.message, e)
                }
            }
        }
        // All three keys are always written, so callers can read the old version whatever the
        // code.
        result.putInt("result", errCode)
        result.putInt("oldVersionCode", oldVersionCode)
        result.putString("oldVersionName", oldVersionName)
        return result
    }

    override fun getPackageCheckList(bundle: Bundle?): List<String>?
    {
        if (bundle != null)
        {
            val packageName = bundle?.getString("packageName")
            if (packageName != null)
            {
                return listOf(packageName)
            }
        }
        return null
    }

    companion object {
        const val TAG = "CheckSingleAppUpdate"
    }

}
