/*
 * Supplies the bundle keys for the base class's 64-bit package check: input names come from
 * "packageNames" and results go out under "packageNameList".
 */
package com.xiaomi.appuniverse.data.marketcall

import android.os.Bundle

class CheckSupport64BitPackages : BaseCheckSupport64BitPackage() {

    override fun getResultBundle(support64BitPackageList: java.util.ArrayList<String>): Bundle {
        val resultBundle = Bundle()
        resultBundle.putStringArrayList("packageNameList", support64BitPackageList)
        return resultBundle
    }

    override fun getPackageList(bundle: Bundle?): java.util.ArrayList<String>? {
        // Null when the bundle is null or holds no list under that key.
        return bundle?.getStringArrayList("packageNames")
    }

}
