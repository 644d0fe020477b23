/*
 * Contract through which the auto-play manager queries, starts, pauses and releases a playable
 * view.
 */
package com.xiaomi.appuniverse.common.player

interface IPlayable {
    fun isSuitablePositionToPlay(): Boolean
    fun isPlaying(): Boolean
    fun startOrResume()
    fun pause()
    /**
     * Returning false by default means a child that does not override this is never picked by
     * findPlayerToPlay.
     */
    fun shouldAutoPlay(): Boolean {
        return false
    }

    fun handleScroll() {}

    fun release()
}
