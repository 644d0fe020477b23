/*
 * Hosts exactly one fragment of type T in a container, android.R.id.content by default. On first
 * launch it creates the fragment through onCreateFragment and adds it under "tag_fragment", or
 * under a fixed route tag for the two search fragments. onSaveInstanceState saves the fragment's
 * real tag, and onCreate looks it up again so a restored fragment is reused instead of added
 * twice.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.xiaomi.appuniverse.business_ui.search.NativeSearchGuideFragment;
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragmentWithTab;

public abstract class SingleTabActivity<T extends BaseFragment> extends BaseActivity {

    protected static final String TAG_FRAGMENT = "tag_fragment";
    protected T mFragment;
    protected FragmentManager mFragmentManager;

    @Override
    public T getCurrentFragment() {
        return mFragment;
    }

    protected int getFragmentContainerId() {
        return android.R.id.content;
    }

    protected abstract T onCreateFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragmentManager = getSupportFragmentManager();
        String activityTag;
        if (savedInstanceState != null) {
            activityTag = savedInstanceState.getString("tag");
        } else {
            activityTag = TAG_FRAGMENT;
        }

        Fragment fragment = mFragmentManager.findFragmentByTag(activityTag);
        if (fragment == null) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            fragment = onCreateFragment();

            String fragTag = activityTag;
            // Search fragments are added under their route path instead of TAG_FRAGMENT; saving
            // getTag() keeps recreation able to find them.
            if (fragment instanceof NativeSearchGuideFragment) {
                fragTag = "/h52native/search/Guide";
            } else if (fragment instanceof NativeSearchResultFragmentWithTab) {
                fragTag = "/h52native/search/Result";
            }
            ft.add(getFragmentContainerId(), fragment, fragTag);
            // commit() is asynchronous, so mFragment may be referenced before the fragment is
            // attached.
            ft.commit();
        }

        mFragment = (T)fragment;
    }

    @Override
    public String onCreateActivityReferer() {
        // Relies on mFragment having been set in onCreate.
        return mFragment.getPageTag();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save the tag so onCreate() can find the restored fragment.
        outState.putString("tag", mFragment.getTag());

        super.onSaveInstanceState(outState);
    }

    public void setCurrentFragment(T fragment) {
        mFragment = fragment;
    }
}
