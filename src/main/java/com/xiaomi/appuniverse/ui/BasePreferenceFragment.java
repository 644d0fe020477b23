/*
 * A preference fragment base that takes page identity and analytics data from its hosting
 * BaseActivity, held through a weak reference. With no host it falls back to ViewUtils' default UI
 * context, fixed strings or null. onAttach(Activity) sets up the page settings, the weak host and
 * a lifecycle observer, and onAttach(Context) routes there when that overload has not already run.
 * The fragment registers for auto refresh once its activity is created, then unregisters and
 * disposes its Rx subscriptions on destroy. Page tags join the host's tag with the fragment's own
 * sub tag.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.preference.Preference;

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.TypeSafeBundle;
import com.xiaomi.appuniverse.util.ViewUtils;
import com.xiaomi.appuniverse.widget.Refreshable;

import io.reactivex.disposables.CompositeDisposable;

import java.lang.ref.WeakReference;
import java.util.Map;

import kotlinx.coroutines.Job;

public abstract class BasePreferenceFragment extends miuix.preference.PreferenceFragment
        implements Refreshable, UIContext<BaseActivity>, LifecycleOwner, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    protected PageSettings mPageSettings;
    protected boolean isTransparent;
    protected WeakReference<BaseActivity> mWeakActivity;
    protected BaseLifeCycleObserver lifeCycleObserver;
    protected CompositeDisposable fragmentCompositeDisposable = new CompositeDisposable();
    protected Job job;
    private boolean mAttached = false;

    /**
     * The fallback reads the annotation of BaseFragment, not of this class.
     */
    private PageSettings initPageSettings() {
        PageSettings pageSettings = this.getClass().getAnnotation(PageSettings.class);
        if (pageSettings == null) {
            pageSettings = BaseFragment.class.getAnnotation(PageSettings.class);
        }
        return pageSettings;
    }

    /**
     * lifeCycleObserver is only assigned in onAttach(Activity), so this and
     * removeLifeCycleCallback need the fragment to be attached first.
     */
    public void addLifeCycleCallback(LifeCycleObserverCallback lifeCycleObserverCallback) {
        lifeCycleObserver.addLifeCycleCallback(lifeCycleObserverCallback);
    }

    @Override
    public synchronized AnalyticParams getAnalyticsParams() {
        BaseActivity context = context();
        // A collected or never-attached host makes this use the app-wide default UI context
        // instead.
        return context == null ? ViewUtils.getDefaultUIContext().getAnalyticsParams() : context.getAnalyticsParams();
    }

    @Override
    public String getCallingPackage() {
        BaseActivity context = context();
        return context == null ? ViewUtils.getDefaultUIContext().getCallingPackage() : context.getCallingPackage();
    }

    /**
     * get arguments from bundle, after first make sure arguments has created.
     */
    public Bundle getOrCreateArguments() {
        // Stores the newly created bundle on the fragment, so later getArguments calls see the
        // same instance.
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        return arguments;
    }

    @Override
    public PageConfig getPageConfig() {
        BaseActivity context = context();
        return context == null ? PageConfig.get() : context.getPageConfig();
    }

    @Override
    public Map<String, Object> getPageFeatures() {

        BaseActivity context = context();
        // Callers must handle null here, since there is no default map when the host is gone.
        return context == null ? null : context.getPageFeatures();
    }

    @Override
    public String getPageRef() {
        BaseActivity context = context();
        return context == null ? ViewUtils.getDefaultUIContext().getPageRef() : context.getPageRef();
    }

    @Override
    public final String getPageTag() {
        // For example, a host tag "settings" and sub tag "general" give "settings_general"; with
        // no host only "general" is returned.
        String subPageTag = onCreateSubPageTag();
        BaseActivity context = context();
        return context == null ? subPageTag : TextUtils.join("_", context.getPageTag(), subPageTag);
    }

    @Override
    public synchronized Map<String, Object> getParamsForConnection() {
        BaseActivity context = context();
        return context == null ? null : context.getParamsForConnection();
    }

    @Override
    public String getSourcePackage() {
        BaseActivity context = context();
        // A fixed marker string stands in as the source package when no host is attached.
        return context == null ? "unknown_base_fragment" : context.getSourcePackage();
    }

    /**
     * type-safe version of {@link BaseFragment#getArguments()}
     */
    public TypeSafeBundle getTypeSafeArguments() {
        // TypeSafeBundle.of is given the raw arguments, which may be null if none were set.
        return TypeSafeBundle.of(getArguments());
    }

    @Override
    public void loadInnerTabPage(String tab, String url) {
        BaseActivity context = context();
        if (context != null) {
            context.loadInnerTabPage(tab, url);
        }
    }

    @Override
    public void notifyDataChangeFromFe(String type) {
        BaseActivity context = context();
        if (context != null) {
            context.notifyDataChangeFromFe(type);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // add for auto refresh
        Refreshable.AutoRefresh.register(this);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Only false when onAttach(Activity) did not run during the super call. Non-Activity
        // contexts leave the host unset, so context() returns null and every delegating method
        // uses its fallback.
        if (!mAttached) {
            String tag = getClass().getSimpleName();
            Log.w(tag, "attach to a null host activity,try attach with context.");
            if (activity instanceof Activity) {
                onAttach((Activity) activity);
            } else {
                Log.e(tag, "cannot attach to: " + ((activity == null) ? "null" : activity.getClass()));
            }
        }
    }

    protected String onCreateSubPageTag() {

        // Empty when the fragment has no PageSettings, which getPageTag then joins to the host
        // tag.
        return mPageSettings != null ? mPageSettings.pageTag() : "";
    }

    @Override
    public void onDestroy() {
        // The composite is created once per fragment, and RxJava disposes anything added to it
        // after this point straight away.
        fragmentCompositeDisposable.dispose();
        // add for auto refresh
        Refreshable.AutoRefresh.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset so the next onAttach(Context) checks again whether the Activity overload ran.
        mAttached = false;
    }

    public void onSearchViewClick() {
        BaseActivity context = context();
        if (context != null) {
            context.onSearchViewClick();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds this fragment to its root view so that code holding only a view can look up the UI
        // context.
        ViewUtils.bindUIContext(view, this);
    }

    public void removeLifeCycleCallback(LifeCycleObserverCallback lifeCycleObserverCallback) {
        lifeCycleObserver.removeLifeCycleCallback(lifeCycleObserverCallback);
    }

    @Override
    public BaseActivity context() {
        // Returns null before the first attach or after the host activity has been garbage
        // collected.
        if (mWeakActivity != null) {
            return mWeakActivity.get();
        }
        return null;
    }

    @Override
    public boolean isFromExternal() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mPageSettings = initPageSettings();
        // The cast requires the host to be a BaseActivity; any other activity throws
        // ClassCastException here.
        mWeakActivity = new WeakReference<>((BaseActivity) activity);
        lifeCycleObserver = new BaseLifeCycleObserver();
        getLifecycle().addObserver(lifeCycleObserver);
        mAttached = true;
    }

    @Override
    public void refreshData() {
    }

}
