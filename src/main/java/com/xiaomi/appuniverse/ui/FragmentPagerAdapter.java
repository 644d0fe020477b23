/*
 * Supplies fragments to a ViewPager from an ordered list of tag entries, each naming a fragment
 * class and its arguments. It also keeps per-position icon settings for tabs flagged abnormal.
 * getFragment makes fragments lazily: it reuses the cached one, then looks up the tag in the
 * FragmentManager, and only then instantiates a new one. Pager callbacks collect attach, add and
 * detach into one transaction, opened on demand and committed and executed in finishUpdate.
 * setPrimaryItem leaves only the current page with its menu and user-visible hint on. Tags are
 * unique, and getItemPosition matches pages by fragment instance.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.xiaomi.appuniverse.customappbarlayout.IViewPagerAdapter;
import com.xiaomi.appuniverse.data.LanguageManager;
import com.xiaomi.appuniverse.util.Log;

import java.util.ArrayList;

public class FragmentPagerAdapter extends PagerAdapter implements IViewPagerAdapter {

    private static final String TAG = "FragmentPagerAdapter";

    private FragmentManager mFragmentManager;
    /**
     * Open from the first instantiateItem or destroyItem of a pager update until finishUpdate, and
     * null otherwise.
     */
    private FragmentTransaction mCurTransaction = null;

    private Fragment mCurrentPrimaryItem = null;

    private Context mContext;

    /**
     * Pager positions are indices into this list, so page order follows the order of addFragment
     * calls.
     */
    private ArrayList<FragmentInfo> mFragmentInfos = new ArrayList<>();
    /**
     * Filled only by addSubTabNormalInfo, apart from addFragment. The icon getters index it by
     * position and assume one entry was added for each tab.
     */
    private ArrayList<SubTabNormalInfo> mSubTabNormalInfos = new ArrayList<>();

    public FragmentPagerAdapter(Context context, FragmentManager fragmentManager) {
        mContext = context;
        mFragmentManager = fragmentManager;
    }

    void addSubTabNormalInfo(PagerTabsInfo tabsInfo, int position) {
        // getAbNormals is indexed by position, but the icon URL maps are keyed by the tab's tag.
        if (tabsInfo.getAbNormals().get(position)) {
            String tag = tabsInfo.getTag(position);
            String iconNormalUrl = tabsInfo.getIconNormalUrls().get(tag);
            String iconPressedUrl = tabsInfo.getIconPressedUrls().get(tag);
            String iconNormalDarkUrl = tabsInfo.getIconNormalDarkUrls().get(tag);
            String iconPressedDarkUrl = tabsInfo.getIconPressedDarkUrls().get(tag);

            mSubTabNormalInfos.add(new SubTabNormalInfo(true, iconNormalUrl, iconPressedUrl, iconNormalDarkUrl,
                    iconPressedDarkUrl));
        } else {
            // A placeholder keeps entries aligned with positions for normal tabs, so index lookups
            // stay valid.
            mSubTabNormalInfos.add(new SubTabNormalInfo(false, null, null, null, null));
        }
    }

    private FragmentInfo findFragmentInfoByTag(String tag) {
        for (FragmentInfo info : mFragmentInfos) {
            if (TextUtils.equals(info.tag, tag)) {
                return info;
            }
        }
        return null;
    }

    public boolean addFragment(String tag, Class<? extends BaseFragment> clz, Bundle args) {
        return addFragment(tag, clz, args, /*hasActionMenu*/false);
    }

    public boolean addFragment(String tag, Class<? extends BaseFragment> clz, Bundle args, boolean hasActionMenu) {
        // A duplicate tag returns false and leaves the list and the pager unchanged.
        if (findFragmentInfoByTag(tag) != null) {
            return false;
        }
        mFragmentInfos.add(new FragmentInfo(tag, clz, args, hasActionMenu));
        notifyDataSetChanged();
        return true;
    }

    public boolean removeFragment(String tag) {
        FragmentInfo fragmentInfo = findFragmentInfoByTag(tag);
        if (fragmentInfo != null) {
            // The entry goes, but its fragment stays in the manager. getItemPosition now returns
            // POSITION_NONE for it, so the pager detaches it rather than removing it, and a later
            // entry with the same tag finds it again by tag.
            mFragmentInfos.remove(fragmentInfo);
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    public void startUpdate(@NonNull ViewGroup container) {
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        final Fragment fragment = getFragment(position, true);
        // A fragment that already has a manager was added before, for example restored or
        // detached, so it is reattached. A new one is added under its tag so findFragmentByTag can
        // find it later.
        if (fragment.getFragmentManager() != null) {
            mCurTransaction.attach(fragment);
        } else {
            mCurTransaction.add(container.getId(), fragment, mFragmentInfos.get(position).tag);
        }
        // Non-primary pages start with their menu and visible hint off. setPrimaryItem turns them
        // on for the current page.
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Detach destroys only the view. The fragment and its state remain in the manager for the
        // next instantiateItem.
        mCurTransaction.detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Commits even if state is already saved, then runs the transaction at once instead of
            // later. Any failure in that run is logged and not rethrown.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            try {
                mFragmentManager.executePendingTransactions();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public int getItemPosition(Object object) {
        int count = mFragmentInfos.size();
        for (int i = 0; i < count; ++i) {
            // Comparison is by instance. A fragment not cached in any entry, such as one whose
            // entry was removed, gives POSITION_NONE so the pager destroys its page.
            if (object == mFragmentInfos.get(i).fragment) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    public int getItemPositionByTag(String tag) {
        int count = mFragmentInfos.size();
        for (int i = 0; i < count; ++i) {
            if (TextUtils.equals(mFragmentInfos.get(i).tag, tag)) {
                return i;
            }
        }
        // Returns POSITION_NONE (-2) for an unknown tag, so callers must check before using the
        // result as an index.
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public int getCount() {
        return mFragmentInfos.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The tag doubles as the page title.
        return mFragmentInfos.get(position).tag;
    }

    public Fragment getFragment(int position, boolean createIfNeed) {
        FragmentInfo fragmentInfo = mFragmentInfos.get(position);
        // A cached fragment is reused. Otherwise the manager is asked for the tag, and a
        // new fragment is made only when createIfNeed is true.
        if (fragmentInfo.fragment == null) {
            fragmentInfo.fragment = mFragmentManager.findFragmentByTag(fragmentInfo.tag);
            // With createIfNeed false this may return null, which getPageRootView turns into a
            // null view.
            if (fragmentInfo.fragment == null && createIfNeed) {
                fragmentInfo.fragment = Fragment.instantiate(mContext,
                        fragmentInfo.clazz.getName(), fragmentInfo.args);
                // The class and args are dropped once the fragment exists, because the cached
                // fragment is always returned from then on. An entry whose fragment was found by
                // tag keeps them.
                fragmentInfo.clazz = null;
                fragmentInfo.args = null;
            }
        }
        return fragmentInfo.fragment;
    }

    @Override
    public View getPageRootView(int position) {
        Fragment fragment = getFragment(position, false);
        return fragment != null ? fragment.getView() : null;
    }

    public boolean isAbnormalTab(int index) {
        // Each of these getters throws if no SubTabNormalInfo was added for the index.
        return mSubTabNormalInfos.get(index).abNormal;
    }

    public String getIconNormalUrl(int index) {
        return mSubTabNormalInfos.get(index).iconNormalUrl;
    }

    public String getIconPressedUrl(int index) {
        return mSubTabNormalInfos.get(index).iconPressedUrl;
    }

    public String getIconNormalDarkUrl(int index) {
        return mSubTabNormalInfos.get(index).iconNormalDarkUrl;
    }

    public String getIconPressedDarkUrl(int index) {
        return mSubTabNormalInfos.get(index).iconPressedDarkUrl;
    }

    class SubTabNormalInfo {

        boolean abNormal;
        String iconNormalUrl;
        String iconNormalDarkUrl;
        String iconPressedUrl;
        String iconPressedDarkUrl;

        public SubTabNormalInfo(boolean abNormal, String iconNormalUrl, String iconPressedUrl, String iconNormalDarkUrl,
                                String iconPressedDarkUrl) {
            this.abNormal = abNormal;
            this.iconNormalUrl = iconNormalUrl;
            this.iconNormalDarkUrl = iconNormalDarkUrl;
            this.iconPressedUrl = iconPressedUrl;
            this.iconPressedDarkUrl = iconPressedDarkUrl;
        }
    }

    public boolean subTabAbnormalEnabled(){
        // True only when at least one sub-tab entry exists and the current language is Simplified
        // Chinese.
        return mSubTabNormalInfos.size() > 0 && LanguageManager.get().isSimpleChineseLanguage();
    }

    class FragmentInfo {
        String tag;
        Class<? extends BaseFragment> clazz;
        ActionBar.Tab tab;
        Fragment fragment;
        Bundle args;
        boolean hasActionMenu;

        FragmentInfo(String tag, Class<? extends BaseFragment> clazz, Bundle args, boolean hasActionMenu) {
            this.tag = tag;
            this.clazz = clazz;
            this.fragment = null;
            this.args = args;
            this.hasActionMenu = hasActionMenu;
        }
    }
}
