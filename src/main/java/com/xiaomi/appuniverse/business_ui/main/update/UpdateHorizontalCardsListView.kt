/*
 * Adds video autoplay to the horizontal card row through a HorizontalAutoPlayManager. The manager
 * listens to the row's scrolling and is registered on the event bus while the view is attached. On
 * detach it is removed, unregistered and its player released. pause, startOrResume and release all
 * act through it.
 */
package com.xiaomi.appuniverse.business_ui.main.update

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import com.xiaomi.appuniverse.common.player.HorizontalAutoPlayManager
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

class UpdateHorizontalCardsListView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : UpdateBaselCardsListView<UpdateHorizontalCardsItemView>(context, attrs), IPlayable {
    private var autoPlayManager = HorizontalAutoPlayManager(this)

    override fun pause() {
        autoPlayManager.currentPlayer?.pause()
    }

    override fun startOrResume() {
        // The manager picks which card in the row should play.
        autoPlayManager
            .findPlayerToPlay(mHorizontalListView)
    }

    override fun handleScroll() {
        super.handleScroll()
    }

    override fun shouldAutoPlay(): Boolean {
        return super.shouldAutoPlay()
    }

    override fun isPlaying(): Boolean {
        return isSuitablePositionToPlay()
    }

    override fun release() {
        autoPlayManager.currentPlayer?.release()
    }

    override fun isSuitablePositionToPlay(): Boolean {
        // True only if the whole row height is on screen, e.g. a 300px row with 200px visible does
        // not qualify.
        val visibleRect = Rect()
        return mHorizontalListView.getGlobalVisibleRect(visibleRect)
                && visibleRect.height() >= mHorizontalListView.measuredHeight
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing before adding keeps the listener from being registered twice, since
        // onFinishInflate adds it too.
        mHorizontalListView.removeOnScrollListener(autoPlayManager)
        mHorizontalListView.addOnScrollListener(autoPlayManager)
        EventBusWrapper.register(autoPlayManager)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mHorizontalListView.removeOnScrollListener(autoPlayManager)
        autoPlayManager.releasePlayer()
        EventBusWrapper.unregister(autoPlayManager)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        mHorizontalListView.removeOnScrollListener(autoPlayManager)
        mHorizontalListView.addOnScrollListener(autoPlayManager)
        // With no cache of off-screen views, a card scrolled back into view is bound again.
        mHorizontalListView.setItemViewCacheSize(0)
        mHorizontalListView.setHasFixedSize(true)
    }
}
