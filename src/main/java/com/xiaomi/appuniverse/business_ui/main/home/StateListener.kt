/*
 * Single-method callback that receives a HomePageStateManager.VideoType through onStateChanged.
 */
package com.xiaomi.appuniverse.business_ui.main.home

interface StateListener {

    fun onStateChanged(videoType: HomePageStateManager.VideoType)
}
