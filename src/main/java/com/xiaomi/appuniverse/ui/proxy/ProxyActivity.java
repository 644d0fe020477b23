/*
 * Hands an activity's lifecycle and page hooks to a wrapper object that the subclass creates, so
 * page logic can live outside the activity class. Most overrides just forward to mWrapper. The
 * wrapper's defaults call back into the package-private super-prefixed bridges, which reach
 * BaseActivity's implementations, so control runs from the activity to the wrapper and back to the
 * activity's parent. The wrapper is created lazily, and onCreate is the first lifecycle call that
 * goes through getWrapper. Methods that read mWrapper directly depend on that call having already
 * happened.
 */
package com.xiaomi.appuniverse.ui.proxy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.ITabActivity;

import java.util.HashMap;
import java.util.Map;

public abstract class ProxyActivity extends BaseActivity {

    /**
     * Stays null until getWrapper first runs, and is reused after that.
     */
    protected BaseProxyActivityWrapper mWrapper;

    protected abstract BaseProxyActivityWrapper onCreateWrapper();

    /**
     * Creates the wrapper once through onCreateWrapper and caches it. The unchecked cast lets
     * callers choose the subclass type, and a wrong T fails with ClassCastException at the
     * caller's assignment.
     */
    public <T extends BaseProxyActivityWrapper> T getWrapper() {
        if (mWrapper == null) {
            mWrapper = onCreateWrapper();
        }
        return (T) mWrapper;
    }


    @Override
    public void finish() {
        // The wrapper can intercept closing. Its default calls superFinish, which actually
        // finishes the activity.
        mWrapper.finish();
    }

    @Override
    public void recreate() {
        mWrapper.recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Goes through getWrapper rather than the field because this is where the wrapper normally
        // gets created. The wrapper then sets the theme and calls superOnCreate.
        getWrapper().onCreate(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        mWrapper.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        mWrapper.onStart();
    }

    @Override
    public void onResume() {
        mWrapper.onResume();
    }


    @Override
    public boolean isTabActivity() {
        // Tab behaviour is decided by the wrapper's type, not by the activity's class.
        return mWrapper instanceof ITabActivity;
    }

    @Override
    public boolean handleIntent(boolean needToastError) {
        return mWrapper.handleIntent(needToastError);
    }

    @Override
    public void initTitle(boolean isCreate) {
        mWrapper.initTitle(isCreate);
    }

    @Override
    public boolean needOverrideBackAnimation() {
        // The activity's back-animation query maps onto the wrapper's close-animation hook.
        return mWrapper.needOverrideCloseAnimation();
    }

    @Override
    public boolean needCheckUpdate() {
        return mWrapper.needCheckUpdate();
    }

    /**
     * Declared final so activity subclasses cannot bypass the wrapper for the referer.
     */
    @Override
    public final String onCreateActivityReferer() {
        return mWrapper.onCreateActivityReferer();
    }

    @Override
    public void refreshData() {
        mWrapper.refreshData();
    }

    @Override
    public void onSearchViewClick() {
        mWrapper.onSearchViewClick();
    }

    @Override
    public boolean needSearchView() {
        return mWrapper.needSearchView();
    }

    @Override
    protected int getContentViewId() {
        return mWrapper.getContentViewId();
    }

    @Override
    protected void applyActionBarTheme() {
        mWrapper.applyActionBarTheme();
    }

    @Override
    protected View getActionBarIconView() {
        // The action bar icon comes from the wrapper's search view. By default that is
        // BaseActivity's own icon view.
        return mWrapper.getSearchView();
    }

    @Override
    protected miuix.appcompat.app.ActionBar onCreateActionBar() {
        // BaseActivity builds the bar, and the wrapper then gets a reference to it. Until this
        // runs, the wrapper's getActionBar returns null.
        miuix.appcompat.app.ActionBar actionBar = super.onCreateActionBar();
        mWrapper.setActionBar(actionBar);
        return actionBar;
    }

    @Override
    public final String getPageTag() {
        return mWrapper.getPageTag();
    }

    /**
     * Hook for activity subclasses to add features. By default it returns BaseActivity's features.
     */
    protected Map<String, Object> onCreatePageFeatures() {
        return super.getPageFeatures();
    }

    @Override
    public final Map<String, Object> getPageFeatures() {
        // Builds a new map on each call: activity features first, then the wrapper's, so the
        // wrapper wins on duplicate keys. For example, activity {"a":1} merged with wrapper
        // {"a":2} gives {"a":2}.
        Map<String, Object> features = new HashMap<>();
        features.putAll(onCreatePageFeatures());
        features.putAll(mWrapper.onCreatePageFeatues());
        return features;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        mWrapper.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onAttachedToWindow() {
        mWrapper.onAttachedToWindow();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mWrapper.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mWrapper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        mWrapper.onPause();
    }

    @Override
    protected void onStop() {
        mWrapper.onStop();
    }

    @Override
    protected void onDestroy() {
        mWrapper.onDestroy();
    }

    @Override
    public void onBackPressed() {
        mWrapper.onBackPressed();
    }

    @Override
    public PageSettings onCreatePageSettings() {
        // Reads the annotation from the wrapper's runtime class and yields null when that class
        // does not carry it.
        return getWrapper().getClass().getAnnotation(PageSettings.class);
    }

    /**
     * These bridges call BaseActivity's implementations directly and skip the forwarding overrides
     * above. If a wrapper default called the plain activity method instead, the call would come
     * straight back into the wrapper.
     */
    void superApplyActionBarTheme() {
        super.applyActionBarTheme();
    }

    public void superFinish() {
        super.finish();
    }

    boolean superHandleIntent(boolean needToastError) {
        return super.handleIntent(needToastError);
    }

    void superInitTitle(boolean isCreate) {
        super.initTitle(isCreate);
    }

    boolean superNeedOverrideCloseAnimation() {
        return super.needOverrideBackAnimation();
    }

    public boolean superNeedCheckUpdate() {
        return super.needCheckUpdate();
    }

    String superOnCreateActivityReferer() {
        return super.onCreateActivityReferer();
    }

    void superRefreshData() {
        super.refreshData();
    }

    void superOnSearchViewClick() {
        super.onSearchViewClick();
    }

    boolean superNeedSearchView() {
        return super.needSearchView();
    }

    int superGetContentViewId() {
        return super.getContentViewId();
    }

    View superGetSearchView() {
        return super.getActionBarIconView();
    }

    String superGetPageTag() {
        return super.getPageTag();
    }

    void superOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    void superOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void superOnNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    void superOnStart() {
        super.onStart();
    }

    void superOnResume() {
        super.onResume();
    }

    void superOnPause() {
        super.onPause();
    }

    void superOnStop() {
        super.onStop();
    }

    void superOnDestory() {
        super.onDestroy();
    }

    void superRecreate() {
        super.recreate();
    }

    void superOnRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    void superOnAttachToWindow() {
        super.onAttachedToWindow();
    }

    void superOnSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    void superOnBackPressed() {
        super.onBackPressed();
    }
}
