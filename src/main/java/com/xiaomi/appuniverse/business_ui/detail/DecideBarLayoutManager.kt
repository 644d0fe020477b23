/*
 * Lays items out horizontally from left to right, and scrolls only when there are more than four.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

class DecideBarLayoutManager(context: Context) : LinearLayoutManager(context,
    HORIZONTAL,
    false) {
    override fun canScrollHorizontally(): Boolean {
        return itemCount > 4
    }
}
