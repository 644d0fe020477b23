/*
 * The default getAppDetail asks the parent fragment when it also implements this interface and
 * returns null otherwise, so the lookup climbs the fragment chain until an override answers.
 */
package com.xiaomi.appuniverse.business_ui.detail

import androidx.fragment.app.Fragment
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3

interface IFragmentAppDetail {

    fun getParentFragment(): Fragment?

    fun getAppDetail(): AppDetailV3? {
            val parentFragment = getParentFragment()
            if (parentFragment is IFragmentAppDetail) {
                return parentFragment.getAppDetail()
            }
            return null
        }

}
