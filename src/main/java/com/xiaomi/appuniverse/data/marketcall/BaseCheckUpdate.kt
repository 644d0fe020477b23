/*
 * Shared flow for update-check calls. call reads ref and the package list and asks the subclass
 * whether the caller may check. If so, it runs checkUpdate through a FutureTask handed to
 * ThreadUtils while the calling thread blocks on the result. Refused callers and null or empty
 * lists get result 5.
 */
package com.xiaomi.appuniverse.data.marketcall

import android.os.Bundle
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.LocalAppInfo
import com.xiaomi.appuniverse.util.ThreadUtils
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

abstract class BaseCheckUpdate : IMarketCall {

    /**
     * Set on each call before the task runs, so checkUpdate implementations can pass the caller to
     * tracking; it holds only this instance's latest caller.
     */
    var callerPackageName: String? = null
    abstract fun canCheckUpdate(callingPackage: String?): Boolean

    abstract fun checkUpdate(packageCheckList: List<String>, ref: String?): Bundle

    abstract fun getPackageCheckList(bundle: Bundle?): List<String>?

    override fun call(callingPackage: String?, arg: String?, bundle: Bundle?): Bundle
    {
        val ref = bundle?.getString("ref")
        var result = Bundle()
        val packageCheckList = getPackageCheckList(bundle)
        val canCheck = canCheckUpdate(callingPackage)
        callerPackageName = callingPackage
        if (canCheck && packageCheckList != null && packageCheckList.isNotEmpty())
        {
            val future = FutureTask<Bundle>(CheckAppTask(packageCheckList, ref))
            ThreadUtils.runInAsyncTask(future)
            try
            {
                // get() blocks until the task finishes; if it throws, result stays the empty
                // Bundle created above, with no result key.
                result = future.get()
            }
            catch (e: ExecutionException)
            {
                e.printStackTrace()
            }
            catch (e: InterruptedException)
            {
                e.printStackTrace()
            }
        }
        else
        {
            result.putInt("result", 5)
        }
        return result
    }

    /**
     * Packages without local info are skipped, so the output can be shorter than the input and
     * indexes need not line up.
     */
    fun getLocalAppInfoList(packageCheckList: List<String>): List<LocalAppInfo> {
        val localAppInfoList = ArrayList<LocalAppInfo>()
        for (packageName in packageCheckList) {
            val localAppInfo = LocalAppManager.getManager().getLocalAppInfo(packageName, true)
            if (localAppInfo != null)
                localAppInfoList.add(localAppInfo)
        }
        return localAppInfoList
    }

    inner class CheckAppTask(val packageCheckList: List<String>, val ref: String?) : Callable<Bundle>
    {
        override fun call(): Bundle
        {
            return checkUpdate(packageCheckList, ref)
        }
    }

}
