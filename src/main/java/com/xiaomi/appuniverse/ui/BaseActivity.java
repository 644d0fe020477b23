package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.onetrack.BaseActivityObserver;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.common.compat.ActivityManagerCompat;
import com.xiaomi.appuniverse.common.network.retrofit.repository.DefaultRepository;
import com.xiaomi.appuniverse.data.LanguageManager;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.ui.watermark.WaterMarkManager;
import com.xiaomi.appuniverse.ui.watermark.WaterMarkView;
import com.xiaomi.appuniverse.util.ActivityUtil;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.LandingPageInfo;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MmkvManager;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.widget.ActionBarIconView;
import com.xiaomi.appuniverse.widget.Refreshable;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.disposables.CompositeDisposable;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities. It resolves who opened the page (page ref, source and calling
 * package, external launch), reads the page's PageSettings, routes back presses through the
 * registered listeners and the back config, tells lifecycle callbacks and first-draw listeners,
 * and hands results of startActivityForResult to per-call callbacks.
 */
@PageSettings()
public class BaseActivity extends AppCompatActivity
        implements IActivity<BaseActivity>, Refreshable, CoroutineScope {
    private static final String TAG = "BaseActivity";

    // The caller of a page started by a service of this app, keyed by the hash the starter passed
    // to transferCallingPackage. Only code of this process can fill it, so the package cannot be
    // forged from outside.
    private static final Map<Integer, String> sTransferredCallingPackages = new ConcurrentHashMap<>();
    private static final String EXTRA_TRANSFER_CALLING_PACKAGE_HASH = "transferCallingPackageHash";
    // Request codes for startActivityForResult with a callback start here, above the ones pages
    // pick themselves.
    private static final int CALLBACK_REQUEST_CODE_BASE = 0x8000;

    /**
     * Told of a back press before the activity handles it; returning true consumes it.
     */
    public interface OnBackListener {
        boolean onBackPressed();
    }

    /**
     * Where back leads instead of the previous page: url is a page of this app (its home tab, for
     * example); with needTaskRoot it is opened only when this page is the root of its task.
     */
    public static class BackConfig {
        public String url;
        public boolean needTaskRoot;
    }

    /**
     * Posted on the event bus to make pages reload; refreshType says why (for example
     * "exit_twice", "refresh_type_agree_cta").
     */
    public static class RefreshEvent {
        public final String refreshType;

        public RefreshEvent(String refreshType) {
            this.refreshType = refreshType;
        }

        public String getRefreshType() {
            return refreshType;
        }
    }

    /**
     * Gets the result of one startActivityForResult(intent, callback) call.
     */
    public interface ActivityResultCallback {
        void onResult(Intent data, int resultCode);
    }

    protected String mPageRef;
    protected boolean mRecreateFromConfigChanged = false;
    protected LandingPageInfo landingPageInfo = new LandingPageInfo(this);
    public final CompositeDisposable compositeDisposable = new CompositeDisposable();

    private PageSettings mPageSettings;
    private String mSourcePackage;
    private String mCallingPackage;
    private Locale mExpectedLocale;
    private boolean mIsFromExternal;
    private boolean mIsColdStart;
    private boolean mIsFinishCalled;
    private boolean mIsRecreating;
    protected boolean activityReinitialized;
    private BackConfig mBackConfig;
    private DefaultRepository mDefaultRepository;
    private BaseActivityObserver mActivityObserver;
    private WaterMarkView mWaterMarkView;
    private ActionBarIconView mActionBarEndView;
    private View mActionBarIconView;
    private boolean mSearchable = true;

    // Asked newest first, so a fragment shown on top handles back before the page under it.
    private final List<OnBackListener> mOnBackListeners = new CopyOnWriteArrayList<>();
    // Asked after the others, in the order added.
    private final List<OnBackListener> mLastOnBackListeners = new CopyOnWriteArrayList<>();
    // Told of every back press that reaches the activity's own handling; they cannot consume it.
    private final List<OnBackListener> mFinalNoBlockBackListeners = new CopyOnWriteArrayList<>();

    private final SparseArray<ActivityResultCallback> mActivityResultCallbacks = new SparseArray<>();
    private int mNextCallbackRequestCode = CALLBACK_REQUEST_CODE_BASE;

    private final List<WindowFirstDrawListener> mFirstDrawListeners = new CopyOnWriteArrayList<>();
    private boolean mFirstDrawn = false;

    /**
     * Hands callingPackage to the page the intent starts, as if that package had opened it. For
     * services and helpers that start pages on behalf of another app; hash tells the starters
     * apart.
     */
    public static void transferCallingPackage(Intent intent, int hash, String callingPackage) {
        if (intent == null || TextUtils.isEmpty(callingPackage)) {
            return;
        }
        sTransferredCallingPackages.put(hash, callingPackage);
        intent.putExtra(EXTRA_TRANSFER_CALLING_PACKAGE_HASH, hash);
    }

    /**
     * Passes this page's caller on to the page the intent starts.
     */
    public void transferCallingPackage(Intent intent) {
        transferCallingPackage(intent, hashCode(), getCallingPackage());
    }

    // ---------------------------------------------------------------- creation

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        long startTime = recordStartTime();
        mRecreateFromConfigChanged = savedInstanceState != null;
        activityReinitialized = savedInstanceState != null;
        mPageSettings = onCreatePageSettings();
        if (mPageSettings == null) {
            mPageSettings = BaseActivity.class.getAnnotation(PageSettings.class);
        }
        mIsColdStart = MarketApp.isColdStart(needResetMainProcessColdStartState());
        mIsFromExternal = initFromExternal(getIntent());
        mPageRef = initPageRef(getIntent());
        mSourcePackage = initSourcePackage(getIntent());

        // Language and theme have to be in place before super.onCreate builds the window.
        if (LanguageManager.get().isEverChanged() || !LanguageManager.get().hasSameLanguageWithSystem()) {
            ActivityUtil.applyUserSelectedLanguageIfNeeded(this);
            mExpectedLocale = getResources().getConfiguration().locale;
        }
        if (isSettingsPage()) {
            DarkUtils.adaptDarkTheme(this, getDarkTheme());
        }
        applyActionBarTheme();
        super.onCreate(savedInstanceState);

        landingPageInfo.initInstanceId(savedInstanceState);
        landingPageInfo.initLandingPage();
        mBackConfig = onCreateDefaultBackConfig();

        mActivityObserver = new BaseActivityObserver(this);
        getLifecycle().addObserver(mActivityObserver);
        Refreshable.AutoRefresh.register(this);

        int contentViewId = getContentViewId();
        if (contentViewId > 0) {
            setContentView(contentViewId);
        }
        setOrientationIfNecessary();
        if (!handleIntent(true)) {
            Log.w(TAG, "handle intent failed, finish " + getClass().getSimpleName());
            finish();
            return;
        }
        initTitle(true);
        watchFirstDraw();
        if (needTrackPageStart()) {
            trackActivityCreate(startTime);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mPageRef = initPageRef(intent);
        mCallingPackage = null;
        mSourcePackage = initSourcePackage(intent);
        if (handleIntent(false)) {
            initTitle(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsRecreating = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        compositeDisposable.dispose();
        Refreshable.AutoRefresh.unregister(this);
        mOnBackListeners.clear();
        mLastOnBackListeners.clear();
        mFinalNoBlockBackListeners.clear();
        mFirstDrawListeners.clear();
        mActivityResultCallbacks.clear();
        ActivityUtil.removeActivityFromTransitionManager(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Read back by landingPageInfo.initInstanceId when the activity is recreated.
        outState.putString("activityInstanceId", landingPageInfo.instanceId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void recreate() {
        // Keeps the app counted as foreground while the old instance stops (ActivityMonitor).
        mIsRecreating = true;
        super.recreate();
    }

    public boolean isRecreating() {
        return mIsRecreating;
    }

    /**
     * True when this instance was created again from saved state (after a configuration change or
     * process death).
     */
    public boolean isActivityReinitialized() {
        return activityReinitialized;
    }

    /**
     * findViewById typed as the view the caller assigns it to.
     */
    public <T extends View> T getViewById(int id) {
        return findViewById(id);
    }

    protected long recordStartTime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Reports how long the page took from recordStartTime to the end of its creation.
     */
    protected void trackActivityCreate(long startRecordTime) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("item_name", getPageTag());
        params.put("launch_ref", getPageRef());
        params.put("launch_source_package", getSourcePackage());
        params.put("request_type", "activity_create");
        params.put("request_result", "open_activity_page");
        params.put("duration", SystemClock.elapsedRealtime() - startRecordTime);
        OneTrackRequestUtil.trackActivityCreate(params);
    }

    /**
     * Whether creating this page ends the app's cold start; router pages that only pass the
     * launch on return false.
     */
    protected boolean needResetMainProcessColdStartState() {
        return true;
    }

    public boolean isColdStart() {
        return mIsColdStart;
    }

    /**
     * Whether the page was opened from outside the app; a router page tells its target through the
     * "external" extra.
     */
    protected boolean initFromExternal(Intent intent) {
        return ExtraParser.getBooleanFromIntent(intent, "external", false);
    }

    @Override
    public boolean isFromExternal() {
        return mIsFromExternal;
    }

    /**
     * Pages that only pass a launch on (routers, agreement) and are never really seen.
     */
    protected boolean isTransitionActivity() {
        return false;
    }

    protected boolean needTrackPageStart() {
        return false;
    }

    /**
     * Reads the intent once at creation (isCreate) and again for each new intent; false finishes a
     * page that cannot show what it was asked for.
     */
    protected boolean handleIntent(boolean isCreate) {
        if (isCreate && mPageSettings.needFinishAsTaskRoot()) {
            ActivityUtil.finishAsTaskRoot(this, getIntent());
        }
        return true;
    }

    public PageSettings onCreatePageSettings() {
        return getClass().getAnnotation(PageSettings.class);
    }

    public PageSettings getPageSettings() {
        return mPageSettings;
    }

    /**
     * The layout set as content in onCreate; 0 or less sets none.
     */
    protected int getContentViewId() {
        return mPageSettings.layoutRes();
    }

    /**
     * Picks the page theme before the window is built; subclasses choose their action bar style
     * here.
     */
    protected void applyActionBarTheme() {
    }

    protected boolean isSettingsPage() {
        return false;
    }

    /**
     * The theme of a settings page in dark mode.
     */
    public int getDarkTheme() {
        return R.style.Phone_Theme_Settings_Dark;
    }

    /**
     * Whether the navigation bar of this page may be translucent.
     */
    protected boolean supportTranslucentNavigation() {
        return true;
    }

    protected void setOrientationIfNecessary() {
    }

    public boolean needCheckUpdate() {
        return mPageSettings.needCheckUpdate();
    }

    public boolean needShowSplash() {
        return mPageSettings.needShowSplash();
    }

    /**
     * Whether a splash ad this page asked for itself is being shown.
     */
    public boolean isPassiveSplashAd() {
        return false;
    }

    public boolean needSecondFloor() {
        return mPageSettings.needSecondFloor();
    }

    @Override
    public boolean needShowAppInstallNofication() {
        return mPageSettings.needShowAppInstallNotification();
    }

    public boolean needCheckAppPrivacy() {
        return true;
    }

    public boolean isTabActivity() {
        return this instanceof ITabActivity;
    }

    // ---------------------------------------------------------------- title and action bar

    /**
     * A "title" extra wins over the page's titleRes.
     */
    protected void initTitle(boolean isCreate) {
        initActionBar(!isCreate);
        String title = ExtraParser.getStringFromIntent(getIntent(), "title");
        if (TextUtils.isEmpty(title)) {
            title = defaultTitle();
        }
        title = trimTitle(title);
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
    }

    public String defaultTitle() {
        return getString(mPageSettings.titleRes());
    }

    /**
     * Surrounding blanks are dropped; null stays null.
     */
    protected String trimTitle(String title) {
        return title == null ? null : title.trim();
    }

    /**
     * Puts the page's search entry at the end of the action bar, when the page has both.
     */
    protected void initActionBar(boolean isNewIntent) {
        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar == null || isNewIntent || !needSearchView()) {
            return;
        }
        View searchView = getActionBarIconView();
        if (searchView != null) {
            mActionBarIconView = searchView;
            searchView.setOnClickListener(v -> onSearchViewClick());
            searchView.setVisibility(mSearchable ? View.VISIBLE : View.GONE);
            actionBar.setEndView(searchView);
        }
    }

    protected boolean needSearchView() {
        return mPageSettings.needSearchView();
    }

    public boolean needDownloadView() {
        return mPageSettings.needDownloadView();
    }

    /**
     * The search entry of the action bar; null for none.
     */
    protected View getActionBarIconView() {
        return null;
    }

    /**
     * The icon view a page put at the end of its action bar; null for none.
     */
    public ActionBarIconView getActionBarEndView() {
        return mActionBarEndView;
    }

    /**
     * Shows or hides the search entry, for example while a list is being edited.
     */
    public void setSearchable(boolean searchable) {
        mSearchable = searchable;
        if (mActionBarIconView != null) {
            mActionBarIconView.setVisibility(searchable ? View.VISIBLE : View.GONE);
        }
    }

    public void onSearchViewClick() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("miappuniverse://search"));
        intent.setPackage(getPackageName());
        startActivity(intent);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        addWaterMarkViewIfNeeded();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        addWaterMarkViewIfNeeded();
    }

    /**
     * The settings screens' preferences reach their store through this, as DebugActivity's do:
     * with MMKV on, the store PrefUtils reads and writes.
     */
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return MmkvManager.INSTANCE.getUseMMKV() ? PrefUtils.getMMKV(name) : super.getSharedPreferences(name, mode);
    }

    /**
     * The watermark over the page content; null unless the app has a watermark text.
     */
    public WaterMarkView getWaterMarkView() {
        return mWaterMarkView;
    }

    private void addWaterMarkViewIfNeeded() {
        if (!WaterMarkManager.hasText()) {
            return;
        }
        ViewGroup content = findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        if (mWaterMarkView == null) {
            mWaterMarkView = new WaterMarkView(this);
        } else if (mWaterMarkView.getParent() != null) {
            ((ViewGroup) mWaterMarkView.getParent()).removeView(mWaterMarkView);
        }
        content.addView(mWaterMarkView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setWindowBackgroundColor(int color) {
        getWindow().getDecorView().setBackgroundColor(color);
    }

    @Override
    public final Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        // Re-applies the user's language when something reset the resources to the system one.
        if (mExpectedLocale != null && !mExpectedLocale.equals(configuration.locale)) {
            mExpectedLocale = null;
            ActivityUtil.applyUserSelectedLanguageIfNeeded(this);
            mExpectedLocale = configuration.locale;
        }
        return resources;
    }

    // ---------------------------------------------------------------- first draw

    /**
     * Told once, after the window first draws; a listener added later is told at once.
     */
    public void addFirstDrawListener(WindowFirstDrawListener listener) {
        if (listener == null) {
            return;
        }
        if (mFirstDrawn) {
            listener.onFirstDraw();
        } else {
            mFirstDrawListeners.add(listener);
        }
    }

    private void watchFirstDraw() {
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                decorView.getViewTreeObserver().removeOnPreDrawListener(this);
                // Posted, so the listeners run after the frame is on screen.
                decorView.post(() -> {
                    mFirstDrawn = true;
                    for (WindowFirstDrawListener listener : mFirstDrawListeners) {
                        listener.onFirstDraw();
                    }
                    mFirstDrawListeners.clear();
                });
                return true;
            }
        });
    }

    // ---------------------------------------------------------------- page identity

    /**
     * A non-empty "pageRef" extra, else the "ref" extra, else the default ref of the caller.
     */
    private String initPageRef(Intent intent) {
        String pageRef = ExtraParser.getStringFromIntent(intent, "pageRef");
        if (!TextUtils.isEmpty(pageRef)) {
            return pageRef;
        }
        return ExtraParser.getStringFromIntent(intent, "ref", ActivityUtil.getDefaultRef(this));
    }

    /**
     * A non-empty "sourcePackage" extra, else the calling package.
     */
    private String initSourcePackage(Intent intent) {
        String pkg = ExtraParser.getStringFromIntent(intent, "sourcePackage");
        if (!TextUtils.isEmpty(pkg)) {
            return pkg;
        }
        return getCallingPackage();
    }

    @Override
    public String getPageRef() {
        return mPageRef;
    }

    @Override
    public String getSourcePackage() {
        if (TextUtils.isEmpty(mSourcePackage)) {
            mSourcePackage = initSourcePackage(getIntent());
        }
        return mSourcePackage;
    }

    /**
     * The package that opened this page: the one a starter of this app passed on
     * (transferCallingPackage, or "passCallerPackage" from the router), else the launching package,
     * else "adb". Kept once found.
     */
    @Override
    public String getCallingPackage() {
        if (!TextUtils.isEmpty(mCallingPackage)) {
            return mCallingPackage;
        }
        String launched = ActivityManagerCompat.getLaunchedPackageName(this);
        String callingPackage = launched;
        if (TextUtils.equals(launched, AppGlobals.getPkgName())) {
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra(EXTRA_TRANSFER_CALLING_PACKAGE_HASH)) {
                String transferred = sTransferredCallingPackages.get(
                        intent.getIntExtra(EXTRA_TRANSFER_CALLING_PACKAGE_HASH, 0));
                if (!TextUtils.isEmpty(transferred)) {
                    callingPackage = transferred;
                }
            } else {
                String passed = ExtraParser.getStringFromIntent(intent, "passCallerPackage");
                if (!TextUtils.isEmpty(passed)) {
                    callingPackage = passed;
                }
            }
        }
        if (TextUtils.isEmpty(callingPackage)) {
            callingPackage = "adb";
        }
        mCallingPackage = callingPackage;
        return mCallingPackage;
    }

    @Override
    public String getPageTag() {
        return mPageSettings != null ? mPageSettings.pageTag() : "";
    }

    /**
     * The "startFrom" this page was started with (its opener's referer).
     */
    public String getStartFrom() {
        return ExtraParser.getStringFromIntent(getIntent(), "startFrom");
    }

    @Override
    public String onCreateActivityReferer() {
        return getPageTag();
    }

    @Override
    public PageConfig getPageConfig() {
        return PageConfig.get();
    }

    @Override
    public Map<String, Object> getPageFeatures() {
        return new HashMap<>();
    }

    @Override
    public synchronized AnalyticParams getAnalyticsParams() {
        return AnalyticParams.commonParams()
                .add("pageRef", getPageRef())
                .add("sourcePackage", getSourcePackage())
                .add("callerPackage", getCallingPackage())
                .add("pageTag", getPageTag());
    }

    @Override
    public synchronized Map<String, Object> getParamsForConnection() {
        Map<String, Object> params = new HashMap<>();
        params.put("pageRef", getPageRef());
        params.put("sourcePackage", getSourcePackage());
        params.put("pageTag", getPageTag());
        return params;
    }

    @Override
    @NonNull
    public LandingPageInfo getLandingPageInfo() {
        return landingPageInfo;
    }

    @Override
    public BaseActivity context() {
        return this;
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return Dispatchers.getMain();
    }

    public DefaultRepository getDefaultRepository() {
        if (mDefaultRepository == null) {
            mDefaultRepository = new DefaultRepository();
        }
        return mDefaultRepository;
    }

    public CompositeDisposable getCompositeDisposable() {
        return compositeDisposable;
    }

    /**
     * The fragment the page shows now; pages made of fragments say which, others have none.
     */
    public BaseFragment getCurrentFragment() {
        return null;
    }

    /**
     * A page made of inner tabs switches to tabPage; others ignore it.
     */
    @Override
    public void loadInnerTabPage(String url, String tabPage) {
    }

    @Override
    public void notifyDataChangeFromFe(String params) {
    }

    @Override
    public void refreshData() {
        BaseFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.isAdded()) {
            fragment.refreshData();
        }
    }

    @Override
    public void clickToRefresh() {
        refreshData();
    }

    // ---------------------------------------------------------------- lifecycle callbacks

    @Override
    public void addLifeCycleCallback(LifeCycleObserverCallback callback) {
        mActivityObserver.addLifeCycleCallback(callback);
    }

    @Override
    public void removeLifeCycleCallback(LifeCycleObserverCallback callback) {
        mActivityObserver.removeLifeCycleCallback(callback);
    }

    // ---------------------------------------------------------------- starting pages

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        ActivityUtil.startActivityForResult(this, intent, requestCode, options);
    }

    @Override
    public void callSuperStartActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * Starts the page and hands its result to the callback only.
     */
    public void startActivityForResult(Intent intent, ActivityResultCallback callback) {
        int requestCode = mNextCallbackRequestCode++;
        if (mNextCallbackRequestCode > 0xFFFF) {
            mNextCallbackRequestCode = CALLBACK_REQUEST_CODE_BASE;
        }
        mActivityResultCallbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        ActivityResultCallback callback = mActivityResultCallbacks.get(requestCode);
        if (callback != null) {
            mActivityResultCallbacks.remove(requestCode);
            callback.onResult(data, resultCode);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ---------------------------------------------------------------- back and finish

    public void addOnBackPressedListener(OnBackListener listener) {
        if (listener != null && !mOnBackListeners.contains(listener)) {
            mOnBackListeners.add(listener);
        }
    }

    public void addLastOnBackPressedListener(OnBackListener listener) {
        if (listener != null && !mLastOnBackListeners.contains(listener)) {
            mLastOnBackListeners.add(listener);
        }
    }

    public void addFinalNoBlockBackListener(OnBackListener listener) {
        if (listener != null && !mFinalNoBlockBackListeners.contains(listener)) {
            mFinalNoBlockBackListeners.add(listener);
        }
    }

    public void removeOnBackPressedListener(OnBackListener listener) {
        mOnBackListeners.remove(listener);
        mLastOnBackListeners.remove(listener);
        mFinalNoBlockBackListeners.remove(listener);
    }

    /**
     * The back config this page starts with; null for none.
     */
    protected BackConfig onCreateDefaultBackConfig() {
        return new BackConfig();
    }

    public BackConfig getBackConfig() {
        return mBackConfig;
    }

    public void setBackConfig(BackConfig backConfig) {
        mBackConfig = backConfig;
    }

    @Override
    public void onBackPressed() {
        for (int i = mOnBackListeners.size() - 1; i >= 0; i--) {
            if (mOnBackListeners.get(i).onBackPressed()) {
                return;
            }
        }
        for (OnBackListener listener : mLastOnBackListeners) {
            if (listener.onBackPressed()) {
                return;
            }
        }
        for (OnBackListener listener : mFinalNoBlockBackListeners) {
            listener.onBackPressed();
        }
        if (defaultOnBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Follows the back config: its page is opened in place of the previous one and this page
     * closes. Returns false when there is no such page, so the usual back runs.
     */
    protected boolean defaultOnBackPressed() {
        BackConfig backConfig = mBackConfig;
        if (backConfig == null || TextUtils.isEmpty(backConfig.url)) {
            return false;
        }
        if (backConfig.needTaskRoot && !isTaskRoot()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(backConfig.url));
        intent.setPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "back to " + backConfig.url + " failed: " + e);
            return false;
        }
        finishWithBackAnimation();
        return true;
    }

    /**
     * defaultOnBackPressed() with the page closing on the given animations; -1 keeps the back
     * animation.
     */
    public boolean defaultOnBackPressed(int enterAnim, int exitAnim) {
        if (!defaultOnBackPressed()) {
            return false;
        }
        if (enterAnim != -1 && exitAnim != -1) {
            overridePendingTransition(enterAnim, exitAnim);
        }
        return true;
    }

    /**
     * Whether finishing plays the back animation instead of the window's own.
     */
    protected boolean needOverrideBackAnimation() {
        return mPageSettings.overrideBackAnim();
    }

    @Override
    public void finish() {
        mIsFinishCalled = true;
        super.finish();
        if (isTransitionActivity()) {
            overridePendingTransition(0, 0);
        } else if (needOverrideBackAnimation()) {
            overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
        }
    }

    public void finishWithAnimation(int enterAnim, int exitAnim) {
        mIsFinishCalled = true;
        super.finish();
        overridePendingTransition(enterAnim, exitAnim);
    }

    public void finishWithBackAnimation() {
        finishWithAnimation(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    /**
     * Set once finish has been called, before the activity reports isFinishing.
     */
    public boolean isFinishCalled() {
        return mIsFinishCalled;
    }
}
