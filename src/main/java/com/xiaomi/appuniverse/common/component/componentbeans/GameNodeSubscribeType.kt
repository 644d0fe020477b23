/*
 * Classifies a subscribe-type string as a version or activity subscription, and each check accepts
 * both the game and app variants.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class GameNodeSubscribeType {
    companion object {
        const val GAME_VERSION_SUBSCRIBE = "gameVersionSubscribe"
        const val APP_VERSION_SUBSCRIBE = "appVersionSubscribe"
        const val GAME_ACTIVITY_SUBSCRIBE = "gameActivitySubscribe"
        const val APP_ACTIVITY_SUBSCRIBE = "appActivitySubscribe"

        @JvmStatic
        fun isVersion(type: String?): Boolean {
            "$type".let {
                // String templating turns null into "null", which matches no constant, so a null
                // type yields false.
                return it == GAME_VERSION_SUBSCRIBE || it == APP_VERSION_SUBSCRIBE
            }
        }

        @JvmStatic
        fun isActivity(type: String?): Boolean {
            "$type".let {
                return it == APP_ACTIVITY_SUBSCRIBE || it == GAME_ACTIVITY_SUBSCRIBE
            }
        }
    }
}
