/*
 * Holds the event type names for analytics events. Because they are const vals in an object, each
 * name is a compile-time string that is inlined wherever it is used.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

object OneTrackEventType {
    const val AIGC = "aigc"
    const val APP_ACTIVE = "active"
    const val APP_DOWNLOAD = "download"
    const val APP_SUBSCRIBE = "subscribe"
    const val BUTTON = "button"
    const val CLICK = "click"
    const val COLLECT = "collect"
    const val COMMENT = "comment"
    const val EXPOSE = "expose"
    const val LAUNCH = "launch"
    const val PLAY = "play"
    const val RECEIVE = "receive"
    const val REQUEST = "request"
    const val SEARCH = "search"
    const val SHARE = "share"
    const val SLIDE = "slide"
    const val TAG = "tag"
    const val UNINSTALL = "uninstall"
    const val VIEW = "view"
}
