/*
 * Integer type codes for media nodes: image and video, each in a plain and a game-node variant.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * 视频和截图
 */
class ScreenshotNodeType {
    companion object {
        const val TYPE_IMG = 0
        const val TYPE_VIDEO = 1
        const val TYPE_IMG_GAME_NODE = 2
        const val TYPE_VIDEO_GAME_NODE = 3
    }
}
