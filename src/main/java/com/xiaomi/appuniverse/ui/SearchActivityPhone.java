/*
 * Hosts the search screen: it reads the query, hint and extra JSON params from the launch intent,
 * builds the search bar, and picks one search fragment from page and client config. Text typed in
 * the bar reaches onSearchTextChanged, and submitted queries reach onSearchSubmit, which trims the
 * keyword and adds the browsing context. It may then post a SearchKeyDataOfNative event, which
 * this same activity receives over the event bus to send a "search" analytics event, before the
 * query goes to the current fragment. The launch or saved query is replayed into the bar on first
 * start and on each new intent. mCurrQuery, searchSessionId and searchAiCommonParams are the state
 * these paths share.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.automatic_speech_recognition.SpeechToTextResult;
import com.xiaomi.appuniverse.business_ui.search.NativeSearchGuideFragment;
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment;
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragmentWithTab;
import com.xiaomi.appuniverse.business_ui.search.NativeSearchSugFragment;
import com.xiaomi.appuniverse.business_ui.search.SearchDataSource;
import com.xiaomi.appuniverse.business_ui.search.SearchResultHelper;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams;
import com.xiaomi.appuniverse.common.anotations.IntentFlag;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.common.component.itembinders.IChildFragmentChangeListener;
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils;
import com.xiaomi.appuniverse.common.utils.SearchComponentViewPreloader;
import com.xiaomi.appuniverse.common.utils.transition.SearchContentTransition;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.model.SearchQuery;
import com.xiaomi.appuniverse.util.ActivityLeakFixer;
import com.xiaomi.appuniverse.util.ActivityUtil;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.DeviceUtils;
import com.xiaomi.appuniverse.util.ElderChecker;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.Trace;
import com.xiaomi.appuniverse.util.Utils;
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search screen for phones; initView checks for the SearchThirdPartyActivity subclass to decide
 * whether the layout's own search bar is kept.
 */
@Route(path = "/h52native/search")
@IntentFlag(Intent.FLAG_ACTIVITY_NEW_TASK)
@PageSettings(needSearchView = true, pageTag = "search")
public class SearchActivityPhone extends SingleTabActivity<BaseFragment> implements ISearchActivity, IChildFragmentChangeListener {
    /**
     * Bundle key under which onSaveInstanceState stores mCurrQuery and onCreate reads it back.
     */
    private static final String STATE_KEY_QUERY = "query";

    public static final String TAG = "SearchActivity";
    //需要能被子类（SearchThirdPartyActivity）访问
    protected FrameLayout mSearchContainer;
    /**
     * Spacer above the search bar; initView sets its height from DeviceUtils.getAdaptStatusHeight.
     */
    protected View mStatusBarSpace;
    /**
     * Either found in the layout or inflated in initView, and set to null in onDestroy, so
     * onStart, onStop and onChildFragmentInvisible must only run between those two points.
     */
    protected ActionBarSearchView mSearchView;
    /**
     * Set from the intent, from saved state or by each accepted submit, and reset to null on every
     * text change, so save and refresh only replay a launch or submitted query.
     */
    protected SearchQuery mCurrQuery;
    /**
     * 一进入搜索页默认显示的搜索关键词
     */
    protected String mSearchHint;

    /**
     * 额外参数，json格式
     */
    protected String mExtraParams;
    /**
     * 是否是第一次start，只有第一次start的时候，才触发搜索，此时使用action传过来的搜索文案
     */
    private boolean mIsFirstStart = true;
    /**
     * 软键盘是否显示中，当软键盘显示时，不显示应用安装通知
     */
    private volatile boolean mIsSoftInputShown = false;
    /**
     * 是否显示原生搜索页面
     */
    private boolean mShowNativeSearchPage = false;
    /**
     * Read from the intent extra and copied into the created fragment's arguments under the same
     * key.
     */
    private boolean startedPreLoadSearchGuideData;
    private LinearLayout searchRoot;
    private ImageView pageHeaderGradientBg;
    /**
     * Device id followed by the current time in ms, e.g. id "d1" at time 1000 gives "d11000";
     * regenerated by updateSearchSessionId.
     */
    private String searchSessionId;
    private SearchComponentViewPreloader featureViewPreloader;
    /**
     * Filled once in onCreate with content_id and package_name; the getter hands out this same
     * map, not a copy.
     */
    private HashMap<String, Object> searchAiCommonParams;
    /**
     * Time of the last search event that onSearchKeywordOfNative accepted, used to drop repeats
     * within 100 ms.
     */
    private long lastTrackSearchEventTime = 0;

    {
        // Instance initializer, so both objects exist before onCreate calls preloadView.
        searchAiCommonParams = new HashMap<>();
        featureViewPreloader = new SearchComponentViewPreloader();
    }

    /**
     * Event payload pairing a submitted query with its ref info; posted by trackSearchEvent and
     * consumed by onSearchKeywordOfNative.
     */
    public static class SearchKeyDataOfNative {
        private SearchQuery searchQuery;

        private RefInfo pageRefInfo;

        public SearchKeyDataOfNative(SearchQuery searchQuery, RefInfo pageRefInfo) {
            this.searchQuery = searchQuery;
            this.pageRefInfo = pageRefInfo;
        }

        public RefInfo getPageRefInfo() {
            return pageRefInfo;
        }

        public SearchQuery getSearchQuery() {
            return searchQuery;
        }
    }

    public HashMap<String, Object> getSearchAiCommonParams() {
        return searchAiCommonParams;
    }

    public String getSearchSessionId() {
        return searchSessionId;
    }

    @Override
    protected boolean handleIntent(boolean isNew) {
        Intent intent = getIntent();
        Bundle onlineSearchBundle = ExtraParser.parseSearchIntent(intent);
        mCurrQuery = onlineSearchBundle.getParcelable("searchQuery");
        startedPreLoadSearchGuideData = intent.getBooleanExtra("searchGuideStartPreloadData", false);
        mSearchHint = onlineSearchBundle.getString("searchHint");
        mExtraParams = onlineSearchBundle.getString("extra_query_params");
        try {
            JSONObject queryParamsObject;
            if (TextUtils.isEmpty(mExtraParams)) {
                queryParamsObject = new JSONObject();
            } else {
                queryParamsObject = new JSONObject(mExtraParams);
            }
            queryParamsObject.put("word", Uri.encode(mSearchHint));
            if (!queryParamsObject.has("startFrom")) {
                queryParamsObject.put("startFrom", getStartFrom());
            }
            mExtraParams = queryParamsObject.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The container id is put on the intent before the base class handles it.
        intent.putExtra("fragmentContainerId", getFragmentContainerId());
        return super.handleIntent(isNew);
    }

    /**
     * Builds a RefInfo with an empty ref and -1 that only carries OneTrack params; the three ref
     * keys get the current from-ref for in-app launches and are left out for external ones.
     */
    private RefInfo createFromSearchPageRefInfo() {
        RefInfo pageRefInfo = new RefInfo("", -1);
        NonNullMap<String, Object> localParams = new NonNullMap<>(new HashMap<>());
        if(!isFromExternal()) {
            String curFromRef = FromDataManager.getCurFromRef();
            localParams.put("oneTrackRef", curFromRef);
            localParams.put("oneTrackSubRef", curFromRef);
            localParams.put("oneTrackRefs", curFromRef);
        }
        localParams.put("crowd_id", OneTrackParams.Companion.getCrowdId());
        localParams.put("launch_ref", getPageRef());
        localParams.put("launch_source_package", getSourcePackage());
        pageRefInfo.addLocalOneTrackParams(localParams);
        return pageRefInfo;
    }

    /**
     * Sizes the status bar spacer, then picks and configures the search bar, and finally adapts
     * the root background for dark mode.
     */
    private void initView() {
        searchRoot = findViewById(R.id.search_root);
        pageHeaderGradientBg = findViewById(R.id.page_header_gradient_bg);
        mSearchContainer = (FrameLayout) findViewById(R.id.search_container);
        mStatusBarSpace = findViewById(R.id.status_bar_space);
        ViewGroup.LayoutParams layoutParams = mStatusBarSpace.getLayoutParams();
        layoutParams.height = DeviceUtils.getAdaptStatusHeight();
        mStatusBarSpace.setLayoutParams(layoutParams);

        //searchUrl为空且不是第三方搜索页时，在此加载本地搜索栏
        if (!TextUtils.isEmpty(PageConfig.get().searchUrl) ||
                this instanceof SearchThirdPartyActivity) {
            mSearchView = (ActionBarSearchView) findViewById(R.id.actionbar_search_view);
        } else {
            mSearchContainer.removeAllViews();
            mSearchView = (ActionBarSearchView) getLayoutInflater().inflate(R.layout.actionbar_search_view_native, null);
            mSearchContainer.addView(mSearchView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }

        // The bar's text field, looked up by the platform input id.
        EditText editText = mSearchView.findViewById(android.R.id.input);
        // 深色模式下修改searchView光标的颜色
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q && Client.isEnableDarkMode()) {
            GradientDrawable cur = (GradientDrawable) editText.getTextCursorDrawable();
            if (cur != null) {
                cur.setColor(getColor(R.color.search_edit_text_cursor_dark));
            }
        }
        // Elder mode enlarges the input text to 24sp.
        if (ElderChecker.INSTANCE.isElderMode()) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        }
        mSearchView.setSearchHint(mSearchHint);
        mSearchView.addSearchTextListener(mSearchTextListener);
        DarkUtils.adaptDarkBackground(searchRoot);
    }

    /**
     * Forwards bar callbacks to the activity; onDestroy removes it before the bar is recycled.
     */
    private ActionBarSearchView.SearchTextListener mSearchTextListener = new ActionBarSearchView.SearchTextListener() {
        @Override
        public void onSearchSubmit(SearchQuery query) {
            SearchActivityPhone.this.onSearchSubmit(query);
        }

        @Override
        public void onSearchTextChanged(String query) {
            SearchActivityPhone.this.onSearchTextChanged(query);
        }
    };

    /**
     * A null keyword or one that trims to empty (e.g. "   ") is ignored. Otherwise the trimmed
     * keyword is stored in mCurrQuery before the isBackResultFragment check, so that flag stops
     * tracking and forwarding but not the stored query.
     */
    private void onSearchSubmit(SearchQuery query) {
        if (query == null || query.getKeyword() == null) {
            return;
        }
        String tempQuery = query.getKeyword().trim();
        if (TextUtils.isEmpty(tempQuery)) {
            return;
        }
        query.setKeyWord(tempQuery);
        mCurrQuery = query;
        Log.d(TAG, "Query text submit : " + mCurrQuery.getKeyword());
        // intent带有isBackResultFragment = true时，不再处理此次提交
        if (null != getIntent() && getIntent().getBooleanExtra("isBackResultFragment",false)) {
            return;
        }

        try {
            // optString returns "" for missing keys, so a missing extra gives an empty content id
            // and package; malformed JSON is logged and the query keeps whatever values it had.
            String contentInfoJsonStr = getIntent().getStringExtra("extra_current_browsing_video_info");
            JSONObject contentInfoJsonObj;
            if (TextUtils.isEmpty(contentInfoJsonStr)) {
                contentInfoJsonObj = new JSONObject();
            } else {
                contentInfoJsonObj = new JSONObject(contentInfoJsonStr);
            }
            String contentId = contentInfoJsonObj.optString("contentId");
            String packageName = contentInfoJsonObj.optString("recommendPackageName");
            mCurrQuery.setCurrentBrowsingContentId(contentId);
            mCurrQuery.setCurrentBrowsingPackageName(packageName);
        } catch (Exception e) {
            Log.e(TAG, e);
        }
        // Tracking runs before the fragment gets the query, and query and mCurrQuery are the same
        // object, so the search_session extra it adds is already on the query that is passed on.
        trackSearchEvent();

        // Fragments that don't implement SearchFragmentInterface never receive the query.
        if (getCurrentFragment() instanceof SearchFragmentInterface) {
            SearchFragmentInterface searchFragmentInterface = (SearchFragmentInterface) getCurrentFragment();
            searchFragmentInterface.search(query);
        }
    }

    /**
     * Same parse as in onSearchSubmit, but the result goes into the shared AI params map; a parse
     * failure is logged and leaves the map without these keys.
     */
    private void setSearchAiCommonParams() {
        try {
            String contentInfoJsonStr = getIntent().getStringExtra("extra_current_browsing_video_info");
            JSONObject contentInfoJsonObj;
            if (TextUtils.isEmpty(contentInfoJsonStr)) {
                contentInfoJsonObj = new JSONObject();
            } else {
                contentInfoJsonObj = new JSONObject(contentInfoJsonStr);
            }
            String contentId = contentInfoJsonObj.optString("contentId");
            String packageName = contentInfoJsonObj.optString("recommendPackageName");
            searchAiCommonParams.put("content_id", contentId);
            searchAiCommonParams.put("package_name", packageName);
        } catch (Exception e) {
            Log.e(TAG, e);
        }
    }

    /**
     * Clearing mCurrQuery here means typing after a submit drops the submitted query from save and
     * refresh.
     */
    public void onSearchTextChanged(String query) {
        mCurrQuery = null;
        if (getCurrentFragment() instanceof SearchFragmentInterface) {
            SearchFragmentInterface searchFragmentEntityInterface = (SearchFragmentInterface) getCurrentFragment();
            // 如果query是null传空字符过去，防止空指针
            searchFragmentEntityInterface.onSearchTextChanged(query == null ? "" : query.trim());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchKeywordOfNative(SearchKeyDataOfNative searchKeyData) {
        if (searchKeyData == null || searchKeyData.pageRefInfo == null || searchKeyData.searchQuery == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastTrackSearchEventTime < 100) {
            // nothing to do
            return;
        } else {
            lastTrackSearchEventTime = now;
        }
        HashMap<String, Object> searchSugParams = new HashMap<>();
        searchSugParams.put("query", searchKeyData.searchQuery.getKeyword());
        // search_session is the extra param trackSearchEvent puts on the query just before
        // posting.
        String search_session = (String) searchKeyData.searchQuery.getExtraParams().get("search_session");
        if (!TextUtils.isEmpty(search_session)) {
            searchSugParams.put("search_session", search_session);
        }
        searchSugParams.put("activated_pos", searchKeyData.searchQuery.getRef());
        searchSugParams.put("search_session_id", searchSessionId);
        String itemWord = searchKeyData.searchQuery.getItemWord();
        if (itemWord != null) {
            searchSugParams.put("search_message", itemWord);
        }
        // This decides the final activated_pos, replacing the earlier put: external launches
        // report "out_of_market" and in-app launches the query's ref.
        if (isFromExternal()) {
            searchSugParams.put("activated_pos", "out_of_market");
        } else {
            searchSugParams.put("activated_pos", searchKeyData.searchQuery.getRef());
        }
        OneTrackAnalyticUtils.trackEvent("search", searchSugParams, searchKeyData.getPageRefInfo());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeechToTextResult(SpeechToTextResult speechToTextResult) {
        if (!com.xiaomi.appuniverse.util.TextUtils.isEmpty(speechToTextResult.getText())) {
            searchByVoice(speechToTextResult.getText());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session id is made first, the preloader starts before the base onCreate builds the
        // views, and the theme is set before super.onCreate so that the window is created with it.
        Trace.beginSection("SearchActivityPhone.onCreate");
        searchSessionId = Client.getClientAllVersionDeviceId() + System.currentTimeMillis();
        long startTime = recordStartTime();
        // as early as possible
        featureViewPreloader.preloadView(this);
        setTheme(DarkUtils.adaptDarkRes(R.style.Phone_Theme_NoTitle, R.style.Phone_Theme_NoTitle_Dark));
        ActivityUtil.tryFinishOldActivity(getClass());
        super.onCreate(savedInstanceState);

        if (null != savedInstanceState) {
            // A saved query is restored after super.onCreate and replaces whatever mCurrQuery held
            // at that point.
            mCurrQuery = savedInstanceState.getParcelable(STATE_KEY_QUERY);
        }
        setSearchAiCommonParams();
        Trace.beginSection("SearchActivityPhone.initView");
        initView();
        Trace.endSection();
        if (mSearchView != null) {
            // Transitions are set only when a bar exists: a 167 ms bounds change for shared
            // elements, and content transitions anchored on the bar's action button.
            getWindow().setSharedElementEnterTransition(new ChangeBounds().setDuration(167));
            getWindow().setEnterTransition(new SearchContentTransition(mSearchView.mActionButton, true));
            getWindow().setReturnTransition(new SearchContentTransition(mSearchView.mActionButton, false));
        }
        // mShowNativeSearchPage is only set in onCreateFragment, so this logs nothing unless
        // fragment creation ran earlier.
        trackNativeInputExposure();

        // Needed for both @Subscribe handlers; onDestroy unregisters it.
        EventBusWrapper.register(this);
        trackActivityCreate(startTime);
        Trace.endSection();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.native_search_moudle_search_layout;
    }

    @Override
    protected int getFragmentContainerId() {
        return R.id.container;
    }

    @Override
    protected BaseFragment onCreateFragment() {
        SearchFragmentInterface searchFragmentInterface;
        PageConfig pageConfig = PageConfig.get();
        if (!TextUtils.isEmpty(pageConfig.searchUrl)) {
            if (ClientConfig.get().enableNativeSearchPage && !MarketUtils.DEBUG_USER_H5_SEARCH_PAGE) {
                mShowNativeSearchPage = true;
                if (mCurrQuery != null && !TextUtils.isEmpty(mCurrQuery.getKeyword())) {
                    searchFragmentInterface = new NativeSearchResultFragmentWithTab();
                } else {
                    searchFragmentInterface = new NativeSearchGuideFragment();
                }
            } else {
                searchFragmentInterface = new SearchFragmentPhoneH5();
            }
        } else {
            if (pageConfig.h5BaseSearchResult) {
                searchFragmentInterface = new SearchFragmentPhoneResultH5();
            } else {
                searchFragmentInterface = new SearchFragmentPhoneNative();
            }
        }
        BaseFragment currrentFragment = searchFragmentInterface.getCurrentFragment();
        Bundle args = currrentFragment.getOrCreateArguments();
        args.putBoolean("searchGuideStartPreloadData", startedPreLoadSearchGuideData);
        args.putString("extra_query_params", mExtraParams);
        args.putBoolean("ignoreFragmentRecreate", true);
        currrentFragment.setArguments(args);

        return currrentFragment;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the first start replays the launch query; later starts, e.g. coming back from the
        // background, leave the bar as it is.
        if (mIsFirstStart) {
            search(mCurrQuery);
            mIsFirstStart = false;
        }
        // Download tracking is registered on every start and unregistered on every stop, keeping
        // the two paired.
        mSearchView.downloadView.registerDownloadTrack();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mSearchView.downloadView.unregisterDownloadTrack();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replays the current query; if it is null or blank, search only logs a warning.
        search(mCurrQuery);
    }

    @Deprecated
    public void clearSearchView() {
        // Resets the bar on the UI thread, so callers may be on any thread.
        runOnUiThread(() -> mSearchView.reset());
    }

    @Override
    protected void onDestroy() {
        // Unregisters from events, releases input manager references, stops preloading, detaches
        // the listener before recycling the bar, drops view fields and clears the shared search
        // result cache.
        super.onDestroy();
        EventBusWrapper.unregister(this);
        // 修复InputMethodManager的mNextServedView持有Activity的内存泄漏
        Utils.fixInputMethodManagerLeak(this);
        //清除直接引用的Activity
        MarketUtils.clearInputManagerBinding();
        if (featureViewPreloader != null) {
            featureViewPreloader.stopPreload();
        }
        if (mSearchView != null) {
            mSearchView.removeSearchTextListener(mSearchTextListener);
            mSearchView.recycle();
            mSearchView = null;
        }
        if (mSearchContainer != null) {
            mSearchContainer.removeAllViews();
            mSearchContainer = null;
        }
        ActivityUtil.removeActivityFromTransitionManager(this);
        ActivityLeakFixer.unbindDrawables(this);
        //清空搜索关键字缓存数据
        SearchResultHelper.Companion.getInstance().clear();
    }

    @Override
    public boolean needShowAppInstallNofication() {
        // Install notifications are shown only while the soft keyboard flag is false.
        return !mIsSoftInputShown;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The query is written before super so that it is saved in the same bundle.
        outState.putParcelable(STATE_KEY_QUERY, mCurrQuery);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void refreshData() {
        // Native search pages skip the replay of the current query.
        if (!mShowNativeSearchPage) {
            search(mCurrQuery);
        }
    }

    public void search(final SearchQuery query) {
        // Rejects null, empty or whitespace-only keywords, then hands the query to the bar on the
        // UI thread so that event-bus and background callers can use it.
        if (query == null || TextUtils.isEmpty(query.getKeyword()) || TextUtils.isEmpty(query.getKeyword().trim())) {
            Log.w(TAG, "empty keyword!");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSearchView.query(query);
            }
        });
    }

    public void searchByVoice(String query) {
        // Wraps voice text in a SearchQuery tagged searchSpeechInputSearch and runs it through the
        // same checks as search.
        search(new SearchQuery(query, "searchSpeechInputSearch"));
    }

    @Override
    public SearchQuery getCurrQuery() {
        return mCurrQuery;
    }


    public ActionBarSearchView getSearchView() {
        return mSearchView;
    }

    public SearchComponentViewPreloader getSearchViewPreloader() {
        return featureViewPreloader;
    }

    private void trackNativeInputExposure() {
        // Only the native search page sends this exposure event.
        if (!mShowNativeSearchPage) {
            return;
        }
        JSONObject screenSizeObj = new JSONObject();
        try {
            //输入框不需要知道自身宽高，把高宽默认设为零
            screenSizeObj.put("width", 0);
            screenSizeObj.put("height", 0);
            AnalyticParams analyticParams = new AnalyticParams()
                    .addAll(NativeAnalyticUtils.Companion.commonParams())
                    .add("ref", "searchEntry")
                    .add("refs", "searchEntry")
                    .add("pageRef", getPageRef())
                    .add("sourcePackage", getSourcePackage())
                    .add("screenSize", screenSizeObj, false)
                    .add("pos", "searchInput")
                    .add("keyword", mSearchHint);
            NativeAnalyticUtils.Companion.trackNativeSingleEvent(analyticParams, "VIEW");
        } catch (JSONException e) {
            // A JSON error goes to ExceptionUtils.throwExceptionIfDebug instead of stopping
            // onCreate here.
            ExceptionUtils.throwExceptionIfDebug(e);
        }
    }

    public String getCurrentFragmentRef() {
        // Maps the current fragment type to a page ref; any other fragment, including the H5 ones,
        // gives "".
        String res = "";
        BaseFragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof NativeSearchGuideFragment) {
            res = "native_market_search_entry";
        } else if (currentFragment instanceof NativeSearchSugFragment) {
            res = "native_market_search_suggest";
        } else if (currentFragment instanceof NativeSearchResultFragment
                || currentFragment instanceof NativeSearchResultFragmentWithTab) {
            res = "native_market_search_result";
        }
        return res;
    }

    private void trackSearchEvent() {
        // Acts only for the tab result fragment with a query: records the keyword in
        // SearchDataSource, creates a new device-id-plus-ms session and stores it on both the
        // intent and the query, adds the keyword to the ref info and posts the event handled by
        // onSearchKeywordOfNative.
        if (getCurrentFragment() instanceof NativeSearchResultFragmentWithTab && mCurrQuery != null) {
            SearchDataSource.getInstance().addSearchQuery(mCurrQuery.getKeyword());
            RefInfo refInfo = createFromSearchPageRefInfo();
            String search_session = Client.getClientAllVersionDeviceId() + System.currentTimeMillis();
            getIntent().putExtra("search_session", search_session);
            mCurrQuery.addExtraParam("search_session", search_session);
            refInfo.addLocalOneTrackParams("keyword", mCurrQuery.getKeyword());
            EventBusWrapper.post(new SearchKeyDataOfNative(mCurrQuery, refInfo));
        }
    }

    public void initHeaderBackground(Drawable bg) {
        // Dark mode always hides the gradient. In light mode the background is shown, and the root
        // made transparent, only for the tab result fragment with a non-null drawable; otherwise
        // the root is white.
        if (Client.isEnableDarkMode()) {
            pageHeaderGradientBg.setVisibility(View.GONE);
        } else {
            if (getCurrentFragment() instanceof NativeSearchResultFragmentWithTab && bg != null) {
                pageHeaderGradientBg.setImageDrawable(bg);
                pageHeaderGradientBg.setVisibility(View.VISIBLE);
                searchRoot.setBackgroundResource(R.color.white_0_transparent);
            } else {
                pageHeaderGradientBg.setVisibility(View.GONE);
                searchRoot.setBackgroundResource(R.color.white);
            }
        }
    }

    public void updateSearchSessionId() {
        // Same format as in onCreate: device id followed by the current time in ms.
        searchSessionId = Client.getClientAllVersionDeviceId() + System.currentTimeMillis();
    }

    @Override
    public void onChildFragmentInvisible(BaseFragment fragment) {
        // Passes the child fragment's invisibility on to the bar's download view.
        mSearchView.downloadView.onChildFragmentInvisible();
    }
}
