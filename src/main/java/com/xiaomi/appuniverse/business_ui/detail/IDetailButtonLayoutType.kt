/*
 * Classifies a detail's button layout as top or bottom; the top check also accepts layoutType
 * topSingleTabMultiButton beyond the detail's own test.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3

interface IDetailButtonLayoutType {
    fun isBottomButtonLayoutType(appDetail: AppDetailV3): Boolean {
        return appDetail.isBottomButtonLayoutType()
    }

    fun isTopButtonLayoutType(appDetail: AppDetailV3): Boolean {
        return appDetail.isTopButtonLayoutType()
                || appDetail.layoutType == "topSingleTabMultiButton"
    }
}
