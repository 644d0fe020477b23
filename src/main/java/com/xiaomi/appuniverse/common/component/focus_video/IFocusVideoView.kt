/*
 * Contract for a focus video view: load a new app and reference, show, close, skip or play the
 * video, adjust margins and animation, and supply an optional coroutine scope.
 */
package com.xiaomi.appuniverse.common.component.focus_video

import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo

import kotlinx.coroutines.CoroutineScope

interface IFocusVideoView {
    fun onVideoChanged(appInfo: AppInfo?, refInfo: RefInfo?)
    fun closeVideo(animate: Boolean = false, force: Boolean = false)
    fun showVideo(isCorner: Boolean)
    fun skip()
    fun handleVideoMargin(hasVideo: Boolean)
    fun playFocusVideo()
    fun bottomAnimation()
    fun getCoroutineScope(): CoroutineScope?
}
