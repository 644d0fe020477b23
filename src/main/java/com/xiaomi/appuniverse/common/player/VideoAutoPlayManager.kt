package com.xiaomi.appuniverse.common.player

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.ui.splash.SplashManager
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Log

class VideoAutoPlayManager : AutoPlayManager() {

    /**
     * Nothing plays while the duration splash is showing or the app is in the background.
     */
    override fun findPlayerToPlay(recyclerView: RecyclerView) {
        if (SplashManager.getInstance().isDurationSplash) {
            Log.i("AutoPlay", "SplashManager.isDurationSplash == true")
            return
        }
        if (!ActivityMonitor.isApplicationForeground()) {
            Log.i("AutoPlay", "ActivityMonitor.isApplicationForeground() == false")
            return
        }
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
        currentContext = recyclerView.context
        var startPosition = layoutManager!!.findFirstVisibleItemPosition()
        // The range ends at the last completely visible item, so a partly visible trailing item is
        // never considered. If no item is fully visible, the end is -1, the loop is skipped and
        // the current player is cleared.
        val endPosition = layoutManager.findLastCompletelyVisibleItemPosition()
        var hasFindPlayer = false
        while (startPosition <= endPosition) {
            val child = layoutManager.findViewByPosition(startPosition)
            // The loop does not stop at the first match. Every IPlayable in range goes through
            // setCurrentPlayer.
            if (child is IPlayable) {
                val playable: IPlayable = child
                currentPlayer = playable
                if (playable.isSuitablePositionToPlay()) {
                    startOrResume()
                    hasFindPlayer = true
                }
            }
            if (startPosition == endPosition) {
                break
            }
            startPosition++
        }
        if (!hasFindPlayer) {
            currentPlayer = null
        }
    }
}
