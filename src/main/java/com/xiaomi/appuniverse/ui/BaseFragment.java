/*
 * Base fragment that reaches its host BaseActivity through a weak reference set in
 * onAttach(Activity) and forwards page, analytics and navigation queries to it. When no activity
 * is reachable it falls back to default values. It owns an RxJava CompositeDisposable and a
 * coroutine Job combined with the main dispatcher, and cancels both in onDestroy. It is registered
 * with AutoRefresh from onActivityCreated until onDestroy. onAttach(Activity) reads the
 * PageSettings annotation and installs the lifecycle observer that the lifecycle-callback methods
 * forward to, so those methods need the fragment attached first.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.onetrack.BaseFragmentObserver;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.common.compat.ActivityManagerCompat;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.TypeSafeBundle;
import com.xiaomi.appuniverse.util.ViewUtils;
import com.xiaomi.appuniverse.widget.Refreshable;

import io.reactivex.disposables.CompositeDisposable;

import java.lang.ref.WeakReference;
import java.util.Map;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import java.util.concurrent.CancellationException;

public
class BaseFragment extends Fragment implements Refreshable, UIContext<BaseActivity>, LifecycleOwner , CoroutineScope {

    /**
     * Only assigned in onAttach(Activity); addLifeCycleCallback and removeLifeCycleCallback
     * dereference it directly.
     */
    public BaseFragmentObserver baseFragmentObserver;

    protected CompositeDisposable fragmentCompositeDisposable = new CompositeDisposable();

    /**
     * A root job with no parent, so cancelling it in onDestroy stops only coroutines launched in
     * this fragment's scope.
     */
    private final Job coroutineJob = JobKt.Job(null);

    // fragment 是否已attach
    protected boolean mAttached = false;

    protected PageSettings mPageSettings;

    /**
     * Weak so that the fragment does not keep its activity reachable; context() returns null
     * before attach or once the activity is collected.
     */
    protected WeakReference<BaseActivity> mWeakActivity;

    protected boolean isTransparent;

    private boolean fromExternal = false;

    private boolean viewNotNeedWaitOneSecond = false;

    private TypeSafeBundle typeSafeArguments = null;

    @Override
    public void addLifeCycleCallback(LifeCycleObserverCallback callback) {
        baseFragmentObserver.addLifeCycleCallback(callback);
    }

    @Override
    public synchronized AnalyticParams getAnalyticsParams() {
        final BaseActivity activity = context();
        return null == activity ? ViewUtils.getDefaultUIContext().getAnalyticsParams() : activity.getAnalyticsParams();
    }

    @Override
    public String getCallingPackage() {
        final BaseActivity activity = context();
        return null == activity ? ViewUtils.getDefaultUIContext().getCallingPackage() : activity.getCallingPackage();
    }

    public int getCallingPackageUid() {
        final BaseActivity activity = context();
        // Returns -1 when no activity is reachable.
        return null == activity ? -1 : ActivityManagerCompat.getLaunchedPackageUid(activity);
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        // Coroutines launched in this scope run on the main thread and are cancelled together with
        // coroutineJob.
        return Dispatchers.getMain().plus(coroutineJob);
    }

    public String getOneTrackPageTitle() {
        String appName = "";
        Activity activity = getActivity();
        // Returns an empty string when the fragment is not added or the activity has no title.
        if (activity != null && isAdded()) {
            CharSequence activityTitle = activity.getTitle();
            if (activityTitle != null) {
                appName = activityTitle.toString();
            }
        }
        return appName;
    }

    public Bundle getOrCreateArguments() {
        Bundle arguments = getArguments();

        // Creates and stores an empty bundle, so values the caller puts into it stay as the
        // fragment's arguments.
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }

        return arguments;
    }

    @Override
    public PageConfig getPageConfig() {
        final BaseActivity activity = context();
        return null == activity ? PageConfig.get() : activity.getPageConfig();
    }

    @Override
    public Map<String, Object> getPageFeatures() {
        final BaseActivity activity = context();
        return activity == null ? null : activity.getPageFeatures();
    }

    @Override
    public String getPageRef() {
        final BaseActivity activity = context();
        return null == activity ? ViewUtils.getDefaultUIContext().getPageRef() : activity.getPageRef();
    }

    @Override
    public final String getPageTag() {
        String thisTag = onCreateSubPageTag();
        final BaseActivity activity = context();
        // With no activity only this fragment's tag is returned; otherwise the activity's tag and
        // this one are joined with "_".
        return activity == null ?
                thisTag :
                TextUtils.join("_", activity.getPageTag(), thisTag);
    }

    @Override
    public synchronized Map<String, Object> getParamsForConnection() {
        final BaseActivity activity = context();
        return null == activity ? null : activity.getParamsForConnection();
    }

    @Override
    public String getSourcePackage() {
        final BaseActivity activity = context();
        // A fixed marker string when detached, so the result is never null here.
        return null == activity ? "unknown_base_fragment" : activity.getSourcePackage();
    }

    public TypeSafeBundle getTypeSafeArguments() {
        // Built once from the arguments present on the first call; a later setArguments is not
        // reflected.
        if (typeSafeArguments == null) {
            typeSafeArguments = TypeSafeBundle.of(getArguments());
        }
        return typeSafeArguments;
    }

    protected void initFromExternal() {
        BaseActivity baseActivity = context();
        if (baseActivity != null) {
            // Copies the activity's flag once at onCreate; setFromExternal can override it
            // afterwards.
            fromExternal = baseActivity.isFromExternal();
        }
    }

    public boolean isColdStart() {
        return getActivity() instanceof BaseActivity ?
                ((BaseActivity) getActivity()).isColdStart() :
                MarketApp.isColdStart(false);
    }

    @Override
    public boolean isFromExternal() {
        return fromExternal;
    }

    public boolean isViewNotNeedWaitOneSecond() {
        return viewNotNeedWaitOneSecond;
    }

    @Override
    public void loadInnerTabPage(String url, String tabPage) {
        final BaseActivity activity = context();
        if (activity != null) {
            activity.loadInnerTabPage(url, tabPage);
        }
    }

    @Override
    public void notifyDataChangeFromFe(String valueJosn) {
        final BaseActivity activity = context();
        if (activity != null) {
            activity.notifyDataChangeFromFe(valueJosn);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AutoRefresh.register(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // In androidx, super.onAttach(Context) already calls onAttach(Activity) when the host has
        // an activity, which sets mAttached. This branch only runs when that did not happen, and
        // it can proceed only if the context itself is an Activity.
        if (!mAttached) {
            final String thisPage = getClass().getSimpleName();
            Log.w(thisPage, "attach to a null host activity,try attach with context.");
            if (context instanceof Activity) {
                onAttach((Activity) context);
            } else {
                Log.e(thisPage, "cannot attach to: " + (null == context ? "null" : context.getClass()));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFromExternal();
    }

    protected String onCreateSubPageTag() {
        // Empty when no PageSettings annotation was found; subclasses may override to supply their
        // own sub-page tag.
        return null == mPageSettings ? "" : mPageSettings.pageTag();
    }

    /**
     * Rx subscriptions and coroutines are cancelled and auto-refresh is unregistered before the
     * framework's own destroy runs.
     */
    @Override public void onDestroy() {
        fragmentCompositeDisposable.dispose();
        coroutineJob.cancel((CancellationException) null);
        AutoRefresh.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset so that a later attach runs the setup in onAttach(Activity) again.
        mAttached = false;
    }

    public void onSearchViewClick() {
        final BaseActivity activity = context();
        if (activity != null) {
            activity.onSearchViewClick();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Tags the root view with this fragment as its UI context so code holding only the view
        // can find it.
        ViewUtils.bindUIContext(view, this);
    }

    @Override
    public void refreshData() {
    }

    @Override
    public void removeLifeCycleCallback(LifeCycleObserverCallback callback) {
        baseFragmentObserver.removeLifeCycleCallback(callback);
    }

    public void setFromExternal(boolean fromExternal) {
        this.fromExternal = fromExternal;
    }

    public void setViewNotNeedWaitOneSecond(boolean viewNotNeedWaitOneSecond) {
        this.viewNotNeedWaitOneSecond = viewNotNeedWaitOneSecond;
    }

    private PageSettings initPageSettings() {
        // Uses the concrete subclass's annotation if present, otherwise whatever BaseFragment
        // itself declares; the result may be null.
        PageSettings pageSettings = getClass().getAnnotation(PageSettings.class);

        return pageSettings == null ?
                BaseFragment.class.getAnnotation(PageSettings.class) :
                pageSettings;
    }

    public boolean needTrackPageExitEvent(){
        // Defaults to true; subclasses override it to opt out.
        return true;
    }

    @Override
    public BaseActivity context() {
        return null != mWeakActivity ? mWeakActivity.get() : null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mPageSettings = initPageSettings();
        // The host must be a BaseActivity; any other Activity makes this cast throw.
        mWeakActivity = new WeakReference<BaseActivity>((BaseActivity) activity);
        baseFragmentObserver = new BaseFragmentObserver(this);
        getLifecycle().addObserver(baseFragmentObserver);
        // Set last, after the observer is registered, so onAttach(Context) sees the full setup as
        // done.
        mAttached = true;
    }
}
