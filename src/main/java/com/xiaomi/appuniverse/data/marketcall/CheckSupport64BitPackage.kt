/*
 * Reads packageName from the bundle and replies with result true when LocalAppManager reports that
 * package supports 64-bit.
 */
package com.xiaomi.appuniverse.data.marketcall

import android.os.Bundle

class CheckSupport64BitPackage : BaseCheckSupport64BitPackage() {

    override fun getPackageList(bundle: Bundle?): List<String>?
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

    override fun getResultBundle(support64BitPackageList: ArrayList<String>): Bundle
    {
        val result = Bundle()
        // A missing packageName gives a null list, then an empty result list, and so false.
        result.putBoolean("result", !support64BitPackageList.isEmpty())
        return result
    }

}
