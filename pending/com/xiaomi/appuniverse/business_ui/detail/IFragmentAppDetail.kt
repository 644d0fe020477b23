package com.xiaomi.appuniverse.business_ui.detail

import androidx.fragment.app.Fragment
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3

internal interface IFragmentAppDetail {

    fun getParentFragment(): Fragment?

    val appDetail: AppDetailV3?
        get() {
            // Walks up the parent chain; null once a parent is missing or doesn't implement this.
            val parentFragment = getParentFragment()
            if (parentFragment is IFragmentAppDetail) {
                return parentFragment.appDetail
            }
            return null
        }

}
