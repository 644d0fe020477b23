// Stand-in for the MIUI appcompat library's action bar: forwards to the window's AndroidX action bar and pages fragment tabs in a ViewPager.
package miuix.appcompat.internal.app.widget;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import miuix.appcompat.app.ActionBar;

/**
 * Forwards most calls to the window's AndroidX action bar and pages fragment tabs in a plain
 * ViewPager, either one found by the id view_pager or one added over the content view. A tab added
 * through addFragmentTab is kept in mFragmentTabs, and selecting it moves the pager. A page change
 * selects the matching tab and then reaches the registered listeners. Expand state and
 * resizability are only stored and never read, so they change nothing on screen here.
 */
public class ActionBarImpl extends ActionBar {
    private final androidx.appcompat.app.ActionBar mBar;
    private final List<FragmentTab> mFragmentTabs = new ArrayList<>();
    private final List<FragmentViewPagerChangeListener> mPagerListeners = new ArrayList<>();
    private FragmentActivity mFragmentActivity;
    private ViewPager mViewPager;
    private FragmentTabAdapter mAdapter;
    private View mEndView;
    private int mExpandState;
    private boolean mResizable = true;

    private static class FragmentTab {
        final String tag;
        final Tab tab;
        final Class<? extends Fragment> fragmentClass;
        final Bundle args;
        final boolean hasActionMenu;

        FragmentTab(String tag, Tab tab, Class<? extends Fragment> fragmentClass, Bundle args, boolean hasActionMenu) {
            this.tag = tag;
            this.tab = tab;
            this.fragmentClass = fragmentClass;
            this.args = args;
            this.hasActionMenu = hasActionMenu;
        }
    }

    private final TabListener mTabListener = new TabListener() {
        @Override
        public void onTabSelected(Tab tab, FragmentTransaction ft) {
            int index = indexOfTab(tab);
            if (mViewPager != null && index >= 0 && mViewPager.getCurrentItem() != index) {
                mViewPager.setCurrentItem(index);
            }
        }

        @Override
        public void onTabUnselected(Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(Tab tab, FragmentTransaction ft) {
        }
    };

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            for (FragmentViewPagerChangeListener listener : new ArrayList<>(mPagerListeners)) {
                // Both action-menu flags are always false here, whereas the library passes whether
                // the pages scrolled from and to have action menus.
                listener.onPageScrolled(position, positionOffset, false, false);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (position < mFragmentTabs.size() && mBar.getSelectedTab() != mFragmentTabs.get(position).tab) {
                mBar.selectTab(mFragmentTabs.get(position).tab);
            }
            for (FragmentViewPagerChangeListener listener : new ArrayList<>(mPagerListeners)) {
                listener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            for (FragmentViewPagerChangeListener listener : new ArrayList<>(mPagerListeners)) {
                listener.onPageScrollStateChanged(state);
            }
        }
    };

    public ActionBarImpl(FragmentActivity activity, androidx.appcompat.app.ActionBar bar) {
        mFragmentActivity = activity;
        mBar = bar;
    }

    private int indexOfTab(Tab tab) {
        for (int i = 0; i < mFragmentTabs.size(); i++) {
            if (mFragmentTabs.get(i).tab == tab) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void setFragmentViewPagerMode(FragmentActivity activity) {
        mFragmentActivity = activity;
        if (mViewPager != null) {
            return;
        }
        // The page's layout may hold the pager under the id view_pager; otherwise one is added.
        int id = activity.getResources().getIdentifier("view_pager", "id", activity.getPackageName());
        View view = id != 0 ? activity.findViewById(id) : null;
        if (view instanceof ViewPager) {
            mViewPager = (ViewPager) view;
        } else {
            mViewPager = new ViewPager(activity);
            mViewPager.setId(View.generateViewId());
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(mViewPager, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mAdapter = new FragmentTabAdapter(activity.getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(mPageListener);
    }

    @Override
    public void addOnFragmentViewPagerChangeListener(FragmentViewPagerChangeListener listener) {
        mPagerListeners.add(listener);
    }

    @Override
    public int addFragmentTab(String tag, Tab tab, Class<? extends Fragment> fragmentClass, Bundle args,
            boolean hasActionMenu) {
        tab.setTabListener(mTabListener);
        mFragmentTabs.add(new FragmentTab(tag, tab, fragmentClass, args, hasActionMenu));
        mBar.addTab(tab, mFragmentTabs.size() == 1);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        return mFragmentTabs.size() - 1;
    }

    @Override
    public void removeFragmentTab(String tag) {
        for (int i = 0; i < mFragmentTabs.size(); i++) {
            if (mFragmentTabs.get(i).tag.equals(tag)) {
                FragmentTab removed = mFragmentTabs.remove(i);
                mBar.removeTab(removed.tab);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                return;
            }
        }
    }

    @Override
    public Fragment getFragmentAt(int index) {
        if (mFragmentActivity == null || index < 0 || index >= mFragmentTabs.size()) {
            return null;
        }
        return mFragmentActivity.getSupportFragmentManager().findFragmentByTag(mFragmentTabs.get(index).tag);
    }

    /**
     * The end view sits in the AndroidX bar's custom view slot, laid out at the end and centred
     * vertically.
     */
    @Override
    public void setEndView(View view) {
        if (view == mEndView) {
            return;
        }
        // The end view shares the AndroidX bar's single custom view slot, so setting it replaces
        // any custom view, and a later setCustomView replaces it in turn. In the library the end
        // view has its own place in the bar.
        if (mEndView != null && mBar.getCustomView() == mEndView) {
            mBar.setCustomView(null);
            mBar.setDisplayShowCustomEnabled(false);
        }
        mEndView = view;
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            mBar.setCustomView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
            mBar.setDisplayShowCustomEnabled(true);
        }
    }

    @Override
    public View getEndView() {
        return mEndView;
    }

    @Override
    public void setExpandState(int state) {
        // Only stored; this stub's bar never expands or collapses its title area for a new state,
        // as the library's bar does.
        mExpandState = state;
    }

    @Override
    public void setResizable(boolean resizable) {
        mResizable = resizable;
    }

    /** Pages of the fragment tabs; each fragment is kept in the FragmentManager under its tab's tag. */
    private class FragmentTabAdapter extends PagerAdapter {
        private final FragmentManager mFragmentManager;
        private FragmentTransaction mCurTransaction;
        private Fragment mCurrentPrimaryItem;

        FragmentTabAdapter(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        @Override
        public int getCount() {
            return mFragmentTabs.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }
            FragmentTab info = mFragmentTabs.get(position);
            Fragment fragment = mFragmentManager.findFragmentByTag(info.tag);
            if (fragment != null) {
                mCurTransaction.attach(fragment);
            } else {
                fragment = mFragmentManager.getFragmentFactory().instantiate(
                        container.getContext().getClassLoader(), info.fragmentClass.getName());
                if (info.args != null) {
                    fragment.setArguments(info.args);
                }
                fragment.setHasOptionsMenu(info.hasActionMenu);
                mCurTransaction.add(container.getId(), fragment, info.tag);
            }
            if (fragment != mCurrentPrimaryItem) {
                fragment.setMenuVisibility(false);
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }
            mCurTransaction.detach((Fragment) object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            Fragment fragment = (Fragment) object;
            if (fragment != mCurrentPrimaryItem) {
                if (mCurrentPrimaryItem != null) {
                    mCurrentPrimaryItem.setMenuVisibility(false);
                }
                fragment.setMenuVisibility(true);
                mCurrentPrimaryItem = fragment;
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (mCurTransaction != null) {
                mCurTransaction.commitNowAllowingStateLoss();
                mCurTransaction = null;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return ((Fragment) object).getView() == view;
        }

        @Override
        public int getItemPosition(Object object) {
            String tag = ((Fragment) object).getTag();
            for (int i = 0; i < mFragmentTabs.size(); i++) {
                if (mFragmentTabs.get(i).tag.equals(tag)) {
                    return i;
                }
            }
            return POSITION_NONE;
        }
    }

    @Override
    public void setCustomView(View view) {
        mBar.setCustomView(view);
    }

    @Override
    public void setCustomView(View view, LayoutParams layoutParams) {
        mBar.setCustomView(view, layoutParams);
    }

    @Override
    public void setCustomView(int resId) {
        mBar.setCustomView(resId);
    }

    @Override
    public void setIcon(int resId) {
        mBar.setIcon(resId);
    }

    @Override
    public void setIcon(Drawable icon) {
        mBar.setIcon(icon);
    }

    @Override
    public void setLogo(int resId) {
        mBar.setLogo(resId);
    }

    @Override
    public void setLogo(Drawable logo) {
        mBar.setLogo(logo);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setListNavigationCallbacks(SpinnerAdapter adapter, OnNavigationListener callback) {
        mBar.setListNavigationCallbacks(adapter, callback);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setSelectedNavigationItem(int position) {
        mBar.setSelectedNavigationItem(position);
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getSelectedNavigationIndex() {
        return mBar.getSelectedNavigationIndex();
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getNavigationItemCount() {
        return mBar.getNavigationItemCount();
    }

    @Override
    public void setTitle(CharSequence title) {
        mBar.setTitle(title);
    }

    @Override
    public void setTitle(int resId) {
        mBar.setTitle(resId);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        mBar.setSubtitle(subtitle);
    }

    @Override
    public void setSubtitle(int resId) {
        mBar.setSubtitle(resId);
    }

    @Override
    public void setDisplayOptions(int options) {
        mBar.setDisplayOptions(options);
    }

    @Override
    public void setDisplayOptions(int options, int mask) {
        mBar.setDisplayOptions(options, mask);
    }

    @Override
    public void setDisplayUseLogoEnabled(boolean useLogo) {
        mBar.setDisplayUseLogoEnabled(useLogo);
    }

    @Override
    public void setDisplayShowHomeEnabled(boolean showHome) {
        mBar.setDisplayShowHomeEnabled(showHome);
    }

    @Override
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    @Override
    public void setDisplayShowTitleEnabled(boolean showTitle) {
        mBar.setDisplayShowTitleEnabled(showTitle);
    }

    @Override
    public void setDisplayShowCustomEnabled(boolean showCustom) {
        mBar.setDisplayShowCustomEnabled(showCustom);
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        mBar.setBackgroundDrawable(drawable);
    }

    @Override
    public View getCustomView() {
        return mBar.getCustomView();
    }

    @Override
    public CharSequence getTitle() {
        return mBar.getTitle();
    }

    @Override
    public CharSequence getSubtitle() {
        return mBar.getSubtitle();
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getNavigationMode() {
        return mBar.getNavigationMode();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setNavigationMode(int mode) {
        mBar.setNavigationMode(mode);
    }

    @Override
    public int getDisplayOptions() {
        return mBar.getDisplayOptions();
    }

    @Override
    @SuppressWarnings("deprecation")
    public Tab newTab() {
        return mBar.newTab();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void addTab(Tab tab) {
        mBar.addTab(tab);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void addTab(Tab tab, boolean setSelected) {
        mBar.addTab(tab, setSelected);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void addTab(Tab tab, int position) {
        mBar.addTab(tab, position);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void addTab(Tab tab, int position, boolean setSelected) {
        mBar.addTab(tab, position, setSelected);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void removeTab(Tab tab) {
        mBar.removeTab(tab);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void removeTabAt(int position) {
        mBar.removeTabAt(position);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void removeAllTabs() {
        mBar.removeAllTabs();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void selectTab(Tab tab) {
        mBar.selectTab(tab);
    }

    @Override
    @SuppressWarnings("deprecation")
    public Tab getSelectedTab() {
        return mBar.getSelectedTab();
    }

    @Override
    @SuppressWarnings("deprecation")
    public Tab getTabAt(int index) {
        return mBar.getTabAt(index);
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getTabCount() {
        return mBar.getTabCount();
    }

    @Override
    public int getHeight() {
        return mBar.getHeight();
    }

    @Override
    public void show() {
        mBar.show();
    }

    @Override
    public void hide() {
        mBar.hide();
    }

    @Override
    public boolean isShowing() {
        return mBar.isShowing();
    }

    @Override
    public void addOnMenuVisibilityListener(OnMenuVisibilityListener listener) {
        mBar.addOnMenuVisibilityListener(listener);
    }

    @Override
    public void removeOnMenuVisibilityListener(OnMenuVisibilityListener listener) {
        mBar.removeOnMenuVisibilityListener(listener);
    }
}
