/*
 * Answers a call asking which packages support 64-bit. Subclasses pull the package names from the
 * bundle and build the reply. In between, call keeps, in input order, the names LocalAppManager
 * reports as supported.
 */
package com.xiaomi.appuniverse.data.marketcall

import android.os.Bundle
import com.xiaomi.appuniverse.data.LocalAppManager

abstract class BaseCheckSupport64BitPackage : IMarketCall {

    override fun call(callingPackage: String?, arg: String?, bundle: Bundle?): Bundle
    {
        val support64BitList = ArrayList<String>()
        val packageNames = getPackageList(bundle)
        checkSupport64BitPackage(support64BitList, packageNames)
        return getResultBundle(support64BitList)
    }

    private fun checkSupport64BitPackage(support64BitList: ArrayList<String>, packageNames: List<String>?)
    {
        // A null list yields an empty result list, which still goes to getResultBundle.
        if (packageNames != null)
        {
            for (packageName in packageNames)
            {
                if (LocalAppManager.getManager().support64BitPackage(packageName))
                {
                    support64BitList!!.add(packageName)
                }
            }
        }
    }

    abstract fun getPackageList(bundle: Bundle?): List<String>?

    abstract fun getResultBundle(support64BitPackageList: ArrayList<String>): Bundle

}
