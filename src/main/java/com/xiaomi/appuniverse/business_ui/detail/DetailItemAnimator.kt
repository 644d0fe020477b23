/*
 * Extends the default RecyclerView item animator so that an outside listener hears about each
 * finished animation, after the default handling runs.
 */
package com.xiaomi.appuniverse.business_ui.detail

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DefaultItemAnimator

class DetailItemAnimator : DefaultItemAnimator() {

    /**
     * While this is null, nobody is notified; it can be set directly or through
     * setItemAnimatorListener.
     */
    var listener: ItemAnimatorListener? = null

    interface ItemAnimatorListener {
        fun onAnimationFinished(viewHolder: RecyclerView.ViewHolder?): Unit
    }

    override fun onAnimationFinished(viewHolder: RecyclerView.ViewHolder) {
        super.onAnimationFinished(viewHolder)
        listener?.onAnimationFinished(viewHolder)
    }

    fun setItemAnimatorListener(listener: ItemAnimatorListener?) {
        this.listener = listener
    }
}
