// Stand-in for miuix.appcompat.app.ActionBar (MIUI appcompat library): the AndroidX action bar plus the MIUI fragment tabs paged by a ViewPager.
package miuix.appcompat.app;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class ActionBar extends androidx.appcompat.app.ActionBar {
    /** Told about the pages of the fragment tabs as the user pages or picks a tab. */
    public interface FragmentViewPagerChangeListener {
        void onPageScrolled(int position, float positionOffset, boolean isPopupShown, boolean isDropdownShown);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /** From now on the tabs of this bar page the activity's fragments in a ViewPager. */
    public abstract void setFragmentViewPagerMode(FragmentActivity activity);

    public abstract void addOnFragmentViewPagerChangeListener(FragmentViewPagerChangeListener listener);

    /** Adds a tab whose page is a fragment of the given class, kept under the given tag; returns its index. */
    public abstract int addFragmentTab(String tag, Tab tab, Class<? extends Fragment> fragmentClass,
            Bundle args, boolean hasActionMenu);

    public abstract void removeFragmentTab(String tag);

    /** The fragment of the tab at this index, or null while it has not been made. */
    public abstract Fragment getFragmentAt(int index);

    /** Puts a view at the end of the bar, after the title; null takes it away. */
    public abstract void setEndView(View view);

    public abstract View getEndView();

    /** Whether the title shows expanded (large) or collapsed; this bar only draws it collapsed. */
    public abstract void setExpandState(int state);

    /** Whether scrolling the page may switch the title between expanded and collapsed. */
    public abstract void setResizable(boolean resizable);
}
