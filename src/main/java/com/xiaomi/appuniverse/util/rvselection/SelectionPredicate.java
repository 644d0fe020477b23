package com.xiaomi.appuniverse.util.rvselection;

/**
 * Decides which items SelectionTracker may select, and how many.
 */
public interface SelectionPredicate {
    /**
     * Whether the item at position may go to nextState (true: selected).
     */
    boolean canSetState(int position, boolean nextState);

    boolean canSelectMultiple();

    /**
     * The most items selected at once; a negative number means no limit.
     */
    int maxSelectCount();
}
