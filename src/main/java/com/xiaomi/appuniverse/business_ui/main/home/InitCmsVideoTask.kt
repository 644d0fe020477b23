/*
 * Only forwards to CmsVideoManager.initCmsVideo and adds nothing else.
 */
package com.xiaomi.appuniverse.business_ui.main.home

import com.xiaomi.appuniverse.common.component.focus_video.CmsVideoManager

fun initCmsVideoTask() {
    CmsVideoManager.initCmsVideo()
}
