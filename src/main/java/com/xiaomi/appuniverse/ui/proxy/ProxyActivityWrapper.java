/*
 * Base class for the objects that hold a ProxyActivity's page logic. It keeps the activity it
 * wraps and exposes common Activity calls (views, resources, intents, fragments, starting
 * activities) by delegating to it, so subclass code reads like activity code. Lifecycle defaults
 * call the activity's super-prefixed bridges. A subclass override that does not call the parent
 * method therefore skips BaseActivity's handling for that step. It also holds the action bar that
 * the activity hands over when it creates it.
 */
package com.xiaomi.appuniverse.ui.proxy;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

public abstract class ProxyActivityWrapper {
    protected ProxyActivity mActivity;
    /**
     * Null until ProxyActivity.onCreateActionBar passes the bar in through setActionBar.
     */
    protected miuix.appcompat.app.ActionBar mActionBar;

    public ProxyActivityWrapper(ProxyActivity activity) {
        mActivity = activity;
    }

    /**
     * A value of zero or below keeps the activity's current theme.
     */
    public abstract int getThemeResId();

    protected int getContentViewId() {
        return mActivity.superGetContentViewId();
    }

    public void finish() {
        mActivity.superFinish();
    }

    public Intent getIntent() {
        return mActivity.getIntent();
    }

    public <T extends View> T findViewById(int viewId) {
        return mActivity.findViewById(viewId);
    }

    public void setContentView(int layoutResID) {
        mActivity.setContentView(layoutResID);
    }

    public void setContentView(View view) {
        mActivity.setContentView(view);
    }

    public Resources getResources() {
        return mActivity.getResources();
    }

    public String getString(int resId) {
        return mActivity.getString(resId);
    }

    public String getPackageName() {
        return mActivity.getPackageName();
    }

    /**
     * Empty hook that runs just before the activity's real recreate.
     */
    public void onRecreate() {
    }

    public void recreate() {
        onRecreate();
        mActivity.superRecreate();
    }

    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before superOnCreate so the activity is created with it. If
        // getThemeResId returns 0, setTheme is skipped.
        int themeId = getThemeResId();
        if (themeId > 0) {
            mActivity.setTheme(themeId);
        }
        mActivity.superOnCreate(savedInstanceState);
    }

    public void onDestroy() {
        mActivity.superOnDestory();
    }

    public void onNewIntent(Intent intent) {
        mActivity.superOnNewIntent(intent);
    }

    public void onStart() {
        mActivity.superOnStart();
    }

    public void onResume() {
        mActivity.superOnResume();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        mActivity.superOnRestoreInstanceState(savedInstanceState);
    }

    public void onAttachedToWindow() {
        mActivity.superOnAttachToWindow();
    }

    public void onSaveInstanceState(Bundle outState) {
        mActivity.superOnSaveInstanceState(outState);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mActivity.superOnActivityResult(requestCode, resultCode, data);
    }

    public void onPause() {
        mActivity.superOnPause();
    }

    public void onStop() {
        mActivity.superOnStop();
    }

    public CharSequence getTitle() {
        return mActivity.getTitle();
    }

    public miuix.appcompat.app.ActionBar getActionBar() {
        return mActionBar;
    }

    /**
     * Package-private, so only code in this package, such as ProxyActivity, can set the bar.
     */
    void setActionBar(miuix.appcompat.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void overridePendingTransition(int enterAnim, int exitAnim) {
        mActivity.overridePendingTransition(enterAnim, exitAnim);
    }

    public void onBackPressed() {
        mActivity.superOnBackPressed();
    }

    public void runOnUiThread(Runnable action) {
        mActivity.runOnUiThread(action);
    }

    public FragmentManager getSupportFragmentManager() {
        return mActivity.getSupportFragmentManager();
    }

    public void startActivity(Intent intent) {
        mActivity.startActivity(intent);
    }

    /**
     * The result comes back through ProxyActivity.onActivityResult, which forwards it to this
     * wrapper's onActivityResult.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        mActivity.startActivityForResult(intent, requestCode);
    }
}
