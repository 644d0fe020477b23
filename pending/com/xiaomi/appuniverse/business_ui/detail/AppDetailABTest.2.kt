package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AutoDownloadCheck
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AutoSubscribeCheck
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.DownloadCheckData
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.PassBackStatusCheck
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.PassBackStatusData
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.PromoteActivationCheck
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.PromoteActivationData
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.StyleInfoCheck
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SubscribeCheckData
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.UiConfig

// AB test data processing
fun AppInfoV3.mergeFrom(expInfo: ExpDetail) {
    // Only non-null experiment values overwrite. Null means the server value is kept.
    expInfo.bannerPic?.let { this.bannerPic = it }
    expInfo.videoUrl?.let { this.videoUrl = it }
}

fun ExpDetail.mergeTo(appDetail: AppDetailV3) {
    // When dmGrantResult is null, nothing is merged, not even appInfo, and hitABTest stays unset.
    appDetail.dmGrantResult?.apply {
        styleInfoCheck?.mergeFrom(this@mergeTo)
        autoDownloadCheck?.mergeFrom(this@mergeTo)
        autoSubscribeCheck?.mergeFrom(this@mergeTo)
        promoteActivationCheck?.mergeFrom(this@mergeTo)
        passBackStatusCheck?.mergeFrom(this@mergeTo)
        appDetail.appInfo?.mergeFrom(this@mergeTo)
        appDetail.mergeFrom(this@mergeTo)
    }
}

fun StyleInfoCheck.mergeFrom(expInfo: ExpDetail) {
    expInfo.showVideo?.let {
        // When data is null these values are dropped, since no data object is created, unlike the
        // check merges below.
        this.data?.showVideo = it
    }
    expInfo.showBanner?.let {
        this.data?.showBanner = it
    }
    expInfo.showComment?.let {
        this.data?.showComment = it
    }
    expInfo.showMultiBtn?.let {
        this.data?.showMultiBtn = it
    }
    expInfo.showSecurity?.let {
        this.data?.showSecurity = it
    }
    expInfo.topMargin?.let {
        this.data?.topMargin = it
    }
    expInfo.url?.let {
        this.data?.url = it
    }
    expInfo.detailStyle?.let {
        this.data?.detailStyle = it
    }
    expInfo.layoutType?.let {
        this.data?.layoutType = it
    }
    expInfo.installByPI?.let {
        this.data?.installByPI = it
    }
    expInfo.needAdjustLayout?.let {
        this.data?.needAdjustLayout = it
    }
    expInfo.showRecommend?.let {
        this.data?.showRecommend = it
    }
}

fun AutoDownloadCheck.mergeFrom(expInfo: ExpDetail) {
    expInfo.autoDownload?.let {
        val download = it
        // A present value replaces the server's check outcome, forcing success with new data. A
        // null one leaves the server's check untouched.
        this.checkCode = 0
        this.checkMessage = "Success"
        this.data = DownloadCheckData(download)
    }
}

fun AutoSubscribeCheck.mergeFrom(expInfo: ExpDetail) {
    expInfo.autoSubscribe?.let {
        val subscribe = it
        this.checkCode = 0
        this.checkMessage = "Success"
        this.data = SubscribeCheckData(subscribe)
    }
}

fun PromoteActivationCheck.mergeFrom(expInfo: ExpDetail) {
    expInfo.promoteActivation?.let {
        val activation = it
        this.checkCode = 0
        this.checkMessage = "Success"
        this.data = PromoteActivationData(activation)
    }
}

fun PassBackStatusCheck.mergeFrom(expInfo: ExpDetail) {
    expInfo.passBackStatus?.let {
        val backStatus = it
        this.checkCode = 0
        this.checkMessage = "Success"
        this.data = PassBackStatusData(backStatus)
    }
}

fun AppDetailV3.mergeFrom(expInfo: ExpDetail) {
    // A new UiConfig is built on each call, so a jumpDetailUiConfig already on the detail is
    // replaced, never merged into.
    val uiConfig = UiConfig()
    expInfo.jumpShowRecommend?.let { uiConfig.showRecommend = it }
    expInfo.jumpUrl?.let { uiConfig.url = it }
    expInfo.jumpDetailStyle?.let { uiConfig.detailStyle = it }
    // The jump config is only attached when a layout type is given
    expInfo.jumpLayoutType?.let {
        uiConfig.layoutType = it
        this.jumpDetailUiConfig = uiConfig
    }
    // Set whenever this runs, even if the experiment carried no fields.
    this.hitABTest = true
}
