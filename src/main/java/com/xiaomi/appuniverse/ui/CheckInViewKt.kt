/*
 * Extension helpers on BubbleQueuePresenter find the showing bubble tagged "check_in" and hide,
 * reveal or remove it; if none is showing, each helper does nothing.
 */
@file:JvmName("CheckInViewKt")

package com.xiaomi.appuniverse.ui

import com.xiaomi.appuniverse.ui.bubble.BubbleQueuePresenter
import com.xiaomi.appuniverse.ui.bubble.EdgeArrowedFloatBubble

fun BubbleQueuePresenter.getShowingCheckinBubble(): EdgeArrowedFloatBubble? {
    for (bubble in getShowingBubbles()) {
        if ("check_in" == bubble.getTag()) {
            return bubble as EdgeArrowedFloatBubble
        }
    }

    return null
}

fun BubbleQueuePresenter.hideShowingCheckinBubble() {
    this.getShowingCheckinBubble()?.let {
        it.hide()
    }
}

/**
 * After removing the bubble, onBubbleDone is also told that it is finished.
 */
fun BubbleQueuePresenter.removeShowingCheckinBubble() {
    this.getShowingCheckinBubble()?.let {
        it.remove()
        onBubbleDone(it)
    }
}

fun BubbleQueuePresenter.tryShowHiddenCheckinBubble() {
    this.getShowingCheckinBubble()?.let {
        it.visible()
    }
}
