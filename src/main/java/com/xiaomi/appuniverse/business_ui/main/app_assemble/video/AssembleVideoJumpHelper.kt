/*
 * Holds fixed Boolean flags as compile-time constants, so any branch on them is settled when
 * compiling.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.video

object AssembleVideoJumpHelper {
    const val preAutoPlayRecommend: Boolean = true
    const val preAutoPlayList: Boolean = false
    const val preloadMultiPicUri: Boolean = true
    const val preloadVideoUri: Boolean = true
    const val isUseVideoFrame: Boolean = true
    const val isRepeatUsePlayer: Boolean = false
    const val preSetLayoutParam = true
}
