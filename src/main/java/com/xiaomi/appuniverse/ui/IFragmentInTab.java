package com.xiaomi.appuniverse.ui;

/**
 * A fragment shown as one page of a tab container, told when its tab is selected or left.
 */
public interface IFragmentInTab {

    void onSelect(boolean isSelected);

    boolean isTabSelected();
}
