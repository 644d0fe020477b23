/*
 * Works out which tab and sub-tab a tabbed proxy activity should open, taking them from launch
 * extras or restored state, and reports the current fragment's page tag as the referer.
 * handleIntent resolves the tab before the sub-tab and stores both for subclasses. The open tab
 * survives recreation as its tag string: onSaveInstanceState writes it and onCreate resolves it
 * again.
 */
package com.xiaomi.appuniverse.business_ui.main;

import android.os.Bundle;

import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.ui.ITabActivity;
import com.xiaomi.appuniverse.ui.proxy.BaseProxyActivityWrapper;
import com.xiaomi.appuniverse.ui.proxy.ProxyActivity;
import com.xiaomi.appuniverse.util.ExternalLaunchUtil;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.TextUtils;

public abstract class BaseTabProxyActivityWrapper extends BaseProxyActivityWrapper implements ITabActivity {

    /**
     * Nothing in this class assigns it, but the tag and index lookups below read it, so it has to
     * be set before they run.
     */
    protected PageConfig mPageConfig;
    /**
     * A value of -1 means no tab was requested.
     */
    protected int mRequestedTab = -1;
    protected int mRequestedSubTab = -1;

    public BaseTabProxyActivityWrapper(ProxyActivity activity) {
        super(activity);
    }

    /**
     * A non-empty subTag wins over the integer extraSubTab and is resolved within mRequestedTab,
     * so that field must already hold the tab. With neither key the result is -1.
     */
    private int getRequestedSubTabIndex(Bundle args) {
        int requestedSubTab;
        String subTag = args.getString("subTag");
        if (!TextUtils.isEmpty(subTag)) {
            requestedSubTab = this.getIndexFromSubTag(this.mRequestedTab, subTag);
            ExternalLaunchUtil.Companion.getExternalLaunchTags().add(subTag);
        } else if (args.containsKey("extraSubTab")) {
            requestedSubTab = args.getInt("extraSubTab");
        } else {
            requestedSubTab = -1;
        }
        return requestedSubTab;
    }

    /**
     * A non-empty tag wins over extra_tab and is also recorded as an external launch tag. For
     * example, extra_tab 7 on a page where 7 isn't a valid tab gives 0, and no key at all gives
     * -1.
     */
    private int getRequestedTabIndex(Bundle args) {
        int requestedTab;
        String tag = args.getString("tag");
        if (!TextUtils.isEmpty(tag)) {
            requestedTab = this.getIndexFromTag(tag);
            ExternalLaunchUtil.Companion.getExternalLaunchTags().add(tag);
        } else if (args.containsKey("extra_tab")) {
            requestedTab = args.getInt("extra_tab");
        } else {
            requestedTab = -1;
        }

        // An unknown tab falls back to the first one; -1 means no tab was requested
        if (!this.mActivity.getPageConfig().isTabValid(requestedTab) && requestedTab != -1) {
            return 0;
        }
        return requestedTab;
    }

    public int getIndexFromSubTag(int index, String subTag) {
        return this.mPageConfig.getSubTabIndexFromTag(index, subTag);
    }

    public int getIndexFromTag(String tag) {
        return this.mPageConfig.getTabIndexFromTag(tag);
    }

    public abstract int getCurrentIndex();

    protected abstract BaseFragment getCurrentFragment();

    protected String getTagFromIndex(int index) {
        return this.mPageConfig.getTabTagFromIndex(index);
    }

    @Override
    public boolean handleIntent(boolean isNewIntent) {
        boolean ret = super.handleIntent(isNewIntent);
        // The tab must be resolved before the sub-tab, because the sub-tab lookup reads
        // mRequestedTab.
        this.mRequestedTab = this.getRequestedTabIndex(ExtraParser.getExtrasFromIntent(getIntent()));
        this.mRequestedSubTab = this.getRequestedSubTabIndex(ExtraParser.getExtrasFromIntent(getIntent()));
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The "tag" saved by onSaveInstanceState goes through the same resolver and replaces
            // the tab taken from the intent. The sub-tab is not restored here.
            this.mRequestedTab = this.getRequestedTabIndex(savedInstanceState);
        }
    }

    @Override
    public final String onCreateActivityReferer() {
        String ref = null;
        BaseFragment fragment = this.getCurrentFragment();
        // Only an attached fragment's page tag is used. If it is empty, the activity's own referer
        // is used instead.
        if (fragment != null && fragment.isAdded()) {
            ref = fragment.getPageTag();
        }
        if (TextUtils.isEmpty(ref)) {
            ref = super.onCreateActivityReferer();
        }
        return ref;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tag", this.getTagFromIndex(this.getCurrentIndex()));
    }
}
