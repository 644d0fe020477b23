/*
 * Vertical, non-reversed LinearLayoutManager that reports neither axis as scrollable, so the
 * RecyclerView using it never scrolls its own content.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

class NonScrollLayoutManager(context: Context) : LinearLayoutManager(context, VERTICAL, false) {
    override fun canScrollVertically(): Boolean {
        return false
    }

    override fun canScrollHorizontally(): Boolean {
        return false
    }
}
