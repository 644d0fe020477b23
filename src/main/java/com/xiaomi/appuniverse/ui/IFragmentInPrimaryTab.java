package com.xiaomi.appuniverse.ui;

/**
 * A fragment of a primary (bottom or top level) tab; it gets the tab's view to update its badge.
 */
public interface IFragmentInPrimaryTab extends IFragmentInTab {

    void setTabView(ITabView tabView);
}
