/*
 * Holds the current video feed info as process-wide mutable state.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import com.xiaomi.appuniverse.common.component.componentbeans.VideoFeedInfo

object VideoInfoManager {
    var currentVideoInfo: VideoFeedInfo? = null
}
