package com.xiaomi.appuniverse.util.rvselection;

/**
 * Told by SelectionTracker each time an item is selected or deselected.
 */
public interface ItemStateChangedObserver {
    void onItemStateChanged(int position, boolean selected);
}
