/*
 * Receiver for a possibly null video list model used to update app info.
 */
package com.xiaomi.appuniverse.common.component.focus_video

import com.xiaomi.appuniverse.common.network.retrofit.response.bean.VideoListModel

interface IUpdateCmsAppInfo {
    fun updateAppInfo(model: VideoListModel?)
}
