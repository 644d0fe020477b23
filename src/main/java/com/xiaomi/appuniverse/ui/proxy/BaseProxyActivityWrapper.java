/*
 * Supplies default behaviour for the page hooks that ProxyActivity forwards to its wrapper. Most
 * defaults call back into the matching super-prefixed bridge on the activity, so BaseActivity's
 * own handling runs unless a subclass overrides the hook. Page features default to an empty map,
 * and the theme defaults to a fixed phone style.
 */
package com.xiaomi.appuniverse.ui.proxy;

import android.view.View;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.widget.Refreshable;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseProxyActivityWrapper extends ProxyActivityWrapper implements Refreshable {

    public BaseProxyActivityWrapper(ProxyActivity activity) {
        super(activity);
    }

    public boolean handleIntent(boolean needToastError) {
        return mActivity.superHandleIntent(needToastError);
    }

    public void initTitle(boolean isCreate) {
        mActivity.superInitTitle(isCreate);
    }

    public boolean needOverrideCloseAnimation() {
        return mActivity.superNeedOverrideCloseAnimation();
    }

    public String onCreateActivityReferer() {
        return mActivity.superOnCreateActivityReferer();
    }

    @Override
    public void refreshData() {
        mActivity.superRefreshData();
    }

    public void onSearchViewClick() {
        mActivity.superOnSearchViewClick();
    }

    protected boolean needSearchView() {
        return mActivity.superNeedSearchView();
    }

    protected boolean needCheckUpdate() {
        return mActivity.superNeedCheckUpdate();
    }

    protected View getSearchView() {
        return mActivity.superGetSearchView();
    }

    protected void applyActionBarTheme() {
        mActivity.superApplyActionBarTheme();
    }

    /**
     * The activity's getPageFeatures merges this map after its own features, so any key returned
     * here replaces the activity's value for that key.
     */
    protected Map<String, Object> onCreatePageFeatues() {
        return new HashMap<>();
    }

    public String getPageTag() {
        return mActivity.superGetPageTag();
    }

    /**
     * ProxyActivityWrapper.onCreate applies this style only when the id is above zero, before the
     * activity's real onCreate runs.
     */
    @Override
    public int getThemeResId() {
        return R.style.Phone_Theme;
    }
}
