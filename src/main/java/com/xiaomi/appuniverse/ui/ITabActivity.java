package com.xiaomi.appuniverse.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A page made of tabs, each holding one fragment.
 */
public interface ITabActivity {

    /**
     * What a tab shows: the fragment class, its arguments and whether it adds to the options menu.
     */
    class FragmentInfo {
        public Class<? extends Fragment> clazz;
        public Bundle args;
        public boolean hasActionMenu;
        // Set for the tab of the user's own page ("mine").
        public boolean isMineFragment;

        public FragmentInfo(Class<? extends Fragment> clazz, Bundle args, boolean hasActionMenu) {
            this.clazz = clazz;
            this.args = args;
            this.hasActionMenu = hasActionMenu;
        }
    }

    int getTabCount();

    String getTabText(int index);

    /**
     * @return null when the tab has nothing to show.
     */
    FragmentInfo getFragmentInfo(int index);
}
