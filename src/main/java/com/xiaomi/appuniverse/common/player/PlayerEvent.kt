/*
 * A bus event that asks to release, stop or switch players; player matters for SWITCH_PLAYER and
 * is otherwise only logged.
 */
package com.xiaomi.appuniverse.common.player

class PlayerEvent(type: PlayerEvent.EventType) {
    val type: PlayerEvent.EventType
    var player: IPlayable? = null

    init {
        this.type = type
    }

    enum class EventType {
        RELEASE_ALL, SWITCH_PLAYER, STOP_ALL
    }
}
