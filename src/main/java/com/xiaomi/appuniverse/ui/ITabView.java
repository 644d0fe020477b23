package com.xiaomi.appuniverse.ui;

import android.view.View;
import android.widget.ImageView;

/**
 * One tab of a tab bar, with its number badge and new-message dot.
 */
public interface ITabView {

    int getIndex();

    ImageView getIconView();

    View getTabView();

    /**
     * The number on the tab's badge.
     */
    void setNumber(int number);

    void showNewMessageTag(boolean hasNewMessage);
}
