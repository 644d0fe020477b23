/*
 * Lets an adapter receive the SelectionTracker that MarketEditableRecyclerView builds for it in
 * setAdapter.
 */
package com.xiaomi.appuniverse.widget

import com.xiaomi.appuniverse.util.rvselection.SelectionTracker

interface SelectionTrackerAdapter {
    fun setSelectionTracker(tracker: SelectionTracker)
}
