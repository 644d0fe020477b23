/*
 * Hosts one web fragment, picked at create time: a tabbed PagerWebFragment when a tab config comes
 * from the intent or the URL's "tabConfig" query value, otherwise a SinglePageWebFragment for the
 * URL. Before super.onCreate, URL query parameters become intent extras and fields (bar style
 * JSON, icon flags, launch mode, landscape) that later steps read. handleIntent sends a
 * single-page URL that fails the JS-interface check to LiteWebActivity instead. A page with a
 * nonzero launch mode posts its URL on an event bus, and open instances with the same URL and mode
 * close themselves, alone or with pages above them.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.reverse_ad.wakeup.ReverseAdWakeUpService;
import com.xiaomi.appuniverse.ui.watermark.WaterMarkView;
import com.xiaomi.appuniverse.util.ActivityLeakFixer;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.ActivityUtil;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.UrlCheckUtilsKt;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@PageSettings(pageTag = "h5", needShowAppInstallNotification = true)
public class CommonWebActivity extends BaseActivity implements StatusBarConfigable {

    private static final String TAG = "CommonWebActivity";
    /**
     * Used both as the event bus channel name and as the URL query parameter that carries the
     * launch mode (0, 1 or 2 below).
     */
    private static final String TAG_WEB_LAUNCH_MODE = "webLaunchMode";
    // 在当前任务中开启新的web页面
    private static final int LAUNCH_MODE_DEFAULT = 0;
    // url相同时，只保留一个以url为唯一标识的web页面
    private static final int LAUNCH_MODE_URL_SINGLE = 1;
    // url相同时，关闭当前页面及其之上的页面
    private static final int LAUNCH_MODE_URL_SINGLE_TASK = 2;
    protected String mUrl = "";
    protected String mDeepLink = "";
    /**
     * Set from the webLaunchMode query parameter in parseUrlStyleParams; a non-numeric value falls
     * back to LAUNCH_MODE_DEFAULT.
     */
    protected int mWebLaunchMode = LAUNCH_MODE_DEFAULT;
    protected boolean mLandscape = false;
    protected PagerTabsInfo mPagerTabsInfo;
    protected DelayInitableFragment mFragment;
    /**
     * Elapsed-realtime stamp taken at the start of onCreate; trackWebEvent reports the time since
     * it as duration and leaves duration out while it is still 0.
     */
    private Long startRecordTime = 0L;

    /**
     * Posts this page's URL to other open instances, which decide in subscribeLaunchModeEventBus
     * whether to close; nothing is posted for an empty URL or default mode.
     */
    private void checkWebLaunchModeFromUrl() {
        String url = getUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (mWebLaunchMode == LAUNCH_MODE_DEFAULT) {
            return;
        }

        // 通知已打开的同url页面
        LiveEventBus.get(TAG_WEB_LAUNCH_MODE).post(url);
    }

    /**
     * putAll runs last, so any intent extra with the same key, including "tabConfig" or "subTag",
     * replaces the value put above it.
     */
    private PagerWebFragment createPagerWebFragment(PagerTabsInfo pagerTabsInfo) {
        PagerWebFragment fragment = new PagerWebFragment();
        Bundle args = new Bundle();
        args.putParcelable("tabConfig", pagerTabsInfo);
        args.putString("subTag", getIntent().getStringExtra("subTag"));
        if (getIntent().getExtras() != null) {
            args.putAll(getIntent().getExtras());
        }
        fragment.setArguments(args);
        return fragment;
    }

    private SinglePageWebFragment createSingleWebFragment(String url) {
        SinglePageWebFragment fragment = new SinglePageWebFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        // The deep link is passed only for externally launched pages.
        if (isFromExternal()) {
            args.putString("deeplink", getDeepLink());
        }
        args.putBoolean("showLoading",
                getIntent().getBooleanExtra("showLoading", false));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Two URLs match if the strings are equal, or if UriUtils.getDigest gives equal results for
     * both.
     */
    private boolean equalsUrl(String targetUrl, String sourceUrl) {
        return TextUtils.equals(targetUrl, sourceUrl)
                ? true
                : TextUtils.equals(UriUtils.getDigest(targetUrl), UriUtils.getDigest(sourceUrl));
    }

    /**
     * Finishes every tracked activity above this one except the topmost, then this one, but only
     * when the topmost is exactly a CommonWebActivity and at least two exist; otherwise only this
     * page finishes. Example: stack [Main, A, B, C, D] with this = A and D the newly opened web
     * page: the loop finishes B and C, then A finishes, leaving Main and D.
     */
    private void finishFromCurrentUntilTop() {
        List<Activity> existingActivities = ActivityMonitor.getExistingActivities();
        int size = existingActivities.size();
        boolean waitForFinish =
                size > 0 && existingActivities.get(size - 1).getClass().equals(CommonWebActivity.class);
        if (!waitForFinish || size < 2) {
            finishNoAnim(this);
            return;
        }
        int activityIndex = -1;
        // Index size - 1, the topmost page, is outside the loop, so it is never finished here; if
        // this activity is not in the list, nothing is finished in the loop.
        for (int i = 0; i < size - 1; i++) {
            Activity activity = existingActivities.get(i);
            if (activity == this) {
                activityIndex = i;
            }
            if (activityIndex != -1 && i > activityIndex) {
                finishNoAnim(activity);
            }
        }
        finishNoAnim(this);
    }

    /**
     * Passing 0, 0 right after finish suppresses the exit transition.
     */
    private void finishNoAnim(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    private String getDeepLink() {
        if (TextUtils.isEmpty(mDeepLink)) {
            mDeepLink = ExtraParser.getStringFromIntent(getIntent(), "deeplink");
        }
        return mDeepLink;
    }

    /**
     * Copies the current intent's extras and data to the target class;
     * FLAG_ACTIVITY_FORWARD_RESULT makes the new activity return its result to this activity's
     * caller.
     */
    private Intent getTargetIntent(Class clazz) {
        Intent intent = new Intent(getIntent());
        intent.setClass(this, clazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        return intent;
    }

    /**
     * Parses the mode from the URL's query on every call: "?webLaunchMode=2" gives 2, while
     * "?webLaunchMode=x" or a missing parameter gives LAUNCH_MODE_DEFAULT.
     */
    private int getWebLaunchMode(String sourceUrl) {
        String webLaunchMode = Uri.parse(sourceUrl).getQueryParameter(TAG_WEB_LAUNCH_MODE);
        if (webLaunchMode != null) {
            try {
                return Integer.parseInt(webLaunchMode);
            } catch (NumberFormatException e) {
                Log.e(TAG, "webLaunchMode is illegal params:" + e);
                return LAUNCH_MODE_DEFAULT;
            }
        } else {
            return LAUNCH_MODE_DEFAULT;
        }
    }

    /**
     * The observer runs in already-open instances when another page posts its URL. It acts only if
     * the two URLs match under equalsUrl and both carry the same launch mode in their query. Mode
     * 2 closes this page and the pages above it; any other matching mode closes only this page.
     * Observation is bound to this activity's lifecycle.
     */
    private void subscribeLaunchModeEventBus() {
        LiveEventBus
                .get(TAG_WEB_LAUNCH_MODE, String.class)
                .observe(
                        this,
                        sourceUrl -> {
                            String targetUrl = getUrl();
                            int sourceLaunchMode = getWebLaunchMode(sourceUrl);
                            int targetLaunchMode = getWebLaunchMode(targetUrl);
                            boolean equalsUrl =
                                    equalsUrl(sourceUrl, targetUrl) && (sourceLaunchMode == targetLaunchMode);
                            if (!equalsUrl) {
                                return;
                            }
                            if (sourceLaunchMode == LAUNCH_MODE_URL_SINGLE_TASK) {
                                finishFromCurrentUntilTop();
                            } else {
                                finishNoAnim(this);
                            }
                        });
    }

    /**
     * Reports a deep-link request event only for externally launched pages; deeplink and item_name
     * are added only when a deep link exists.
     */
    private void trackWebEvent(String requestResult) {
        if (isFromExternal()) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("launch_ref", getPageRef());
            params.put("launch_source_package", getSourcePackage());
            params.put("request_type", "deeplink_request");
            params.put("request_result", requestResult);
            if (!TextUtils.isEmpty(getDeepLink())) {
                params.put("deeplink", getDeepLink());
                params.put("item_name", UriUtils.getTargetPage(Uri.parse(getDeepLink())));
            }
            if (startRecordTime != 0) {
                params.put("duration", SystemClock.elapsedRealtime() - startRecordTime);
            }
            params.put("wakeup_source", ReverseAdWakeUpService.Companion.getWakeupSource());
            params.put("wakeup_trigger_pkg", ReverseAdWakeUpService.Companion.getWakeupTriggerPkg());
            OneTrackRequestUtil.trackDeeplinkRequest(params);
        }
    }

    @Override
    protected void applyActionBarTheme() {
        // The HasActionBar theme is set before the base class applies its own, and only when
        // needActionBar is true.
        if (needActionBar()) {
            setTheme(R.style.HasActionBar);
        }
        super.applyActionBarTheme();
    }

    public Fragment getFragment() {
        return mFragment;
    }

    protected String getUrl() {
        if (TextUtils.isEmpty(mUrl)) {
            mUrl = ExtraParser.getStringFromIntent(getIntent(), "url");
        }
        return mUrl;
    }

    /**
     * On an intent reload only the base result is returned, skipping the URL and tab checks. An
     * empty URL makes this return false. In single-page mode, a URL not allowed for the JS
     * interface is reopened in LiteWebActivity with the same extras and this returns false; tabbed
     * mode skips that check.
     */
    @Override
    protected boolean handleIntent(boolean isIntentReloaded) {
        boolean ret = super.handleIntent(isIntentReloaded);
        if (isIntentReloaded) {
            return ret;
        }

        String url = getUrl();
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        // Must run before isPagerTabMode below, and onCreate later builds the fragment from the
        // mPagerTabsInfo set here.
        initPagerTabInfo();

        if (!isPagerTabMode()) {
            if (!UrlCheckUtilsKt.isJsInterfaceAllowed(url)) {
                Log.e(TAG, "Url is not allowed, jump to LiteWebActivity:" + url);
                Intent intent = getTargetIntent(LiteWebActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
                return false;
            }
        }
        return ret;
    }

    /**
     * The parcelable "tabConfig" extra wins; the URL's "tabConfig" value is parsed only when the
     * extra is absent, and an empty value leaves tab mode off.
     */
    protected void initPagerTabInfo() {
        mPagerTabsInfo = getIntent().getParcelableExtra("tabConfig");
        if (mPagerTabsInfo == null) {
            String tabConfig = UriUtils.getStringParameter(getUrl(), "tabConfig");
            if (!TextUtils.isEmpty(tabConfig)) {
                mPagerTabsInfo = PagerTabsInfo.fromJSON(tabConfig);
            }
        }
    }

    protected boolean isPagerTabMode() {
        return mPagerTabsInfo != null;
    }

    protected int getThemeNormal() {
        return R.style.Phone_Theme_NoTitle;
    }

    protected int getThemeInDark() {
        return R.style.Phone_Theme_NoTitle_Dark;
    }

    /**
     * Defaults to showing the action bar; only an actionBarStyle JSON with a "hide" key changes
     * that. Example: the URL parameter "a_hide=true" becomes actionBarStyle {"hide":"true"}, which
     * optBoolean reads as true, so this returns false. Malformed JSON is logged and the default
     * kept.
     */
    protected boolean needActionBar() {
        String actionBarStyle = ExtraParser.getStringFromIntent(getIntent(), "actionBarStyle");
        if (!com.xiaomi.appuniverse.util.TextUtils.isEmpty(actionBarStyle)) {
            try {
                JSONObject jObj = new JSONObject(actionBarStyle);
                if (jObj.has("hide")) {
                    return !jObj.optBoolean("hide", false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "needActionBar err:" + e.getMessage());
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stamped first so the reported duration covers the whole create path.
        startRecordTime = SystemClock.elapsedRealtime();
        // Runs before theme selection and super.onCreate, so the style extras, mWebLaunchMode and
        // mLandscape are already set when needActionBar and later steps read them.
        parseUrlStyleParams();
        // Subclasses may override the theme getters; if either returns a non-positive id, both
        // default themes are used.
        if (getThemeNormal() > 0 && getThemeInDark() > 0) {
            DarkUtils.adaptDarkTheme(this, getThemeNormal(), getThemeInDark());
        } else {
            DarkUtils.adaptDarkTheme(
                    this, R.style.Phone_Theme_NoTitle, R.style.Phone_Theme_NoTitle_Dark);
        }

        ActivityUtil.tryFinishOldActivity(getClass(), 4);
        super.onCreate(savedInstanceState);

        View fragmentContainer = findViewById(R.id.container);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager restores the fragment under this tag, so a new one
        // is built and added only when none is found.
        mFragment = (DelayInitableFragment) fm.findFragmentByTag("CommonWebActivity");

        if (mFragment == null) {
            if (isPagerTabMode()) {
                mFragment = createPagerWebFragment(mPagerTabsInfo);
            } else {
                mFragment = createSingleWebFragment(getUrl());
            }

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(fragmentContainer.getId(), mFragment, "CommonWebActivity");
            ft.commit();
        }

        // The listener is set on every create, including when the fragment was found by tag; each
        // load outcome is reported via trackWebEvent, and a timeout's return value comes from
        // onLoadTimeout.
        if (mFragment instanceof SinglePageWebFragment) {
            ((SinglePageWebFragment) mFragment)
                    .setWebClientListener(
                            new WebViewClientListener() {
                                @Override
                                public void onLoadError(WebView view, String url) {
                                    trackWebEvent("web_page_error");
                                }

                                @Override
                                public boolean onLoadTimeout(WebView view, String url) {
                                    trackWebEvent("web_page_timeout");
                                    return CommonWebActivity.this.onLoadTimeout();
                                }

                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    trackWebEvent("web_page_finished");
                                }
                            });
        }

        // Posting happens before this instance subscribes on the next line.
        checkWebLaunchModeFromUrl();
        subscribeLaunchModeEventBus();
        setOrientationIfNecessary();
    }

    /**
     * Prefers the fragment's page tag and falls back to the activity's own when there is no
     * fragment or its tag is empty.
     */
    @Override
    public String onCreateActivityReferer() {
        String tagOfPage = null;
        if (mFragment != null) {
            tagOfPage = mFragment.getPageTag();
        }
        if (TextUtils.isEmpty(tagOfPage)) {
            tagOfPage = super.getPageTag();
        }
        return tagOfPage;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityLeakFixer.unbindDrawables(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Keys prefixed "s_", "n_" and "a_" go, with the prefix stripped, into status-bar,
     * navigation-bar and action-bar style JSON. Example:
     * "?s_color=white&a_hide=true&landscape=true" gives statusBarStyle {"color":"white"},
     * actionBarStyle {"hide":"true"} and mLandscape true. A style extra already on the intent is
     * kept, and empty JSON is never written. A parse error ends the loop, but whatever was
     * gathered up to then is still applied.
     */
    protected void parseUrlStyleParams() {
        String url = getUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        JSONObject statusBarStyleJson = new JSONObject();
        JSONObject navigationBarStyleJson = new JSONObject();
        JSONObject actionBarStyleJson = new JSONObject();
        Intent intent = getIntent();
        try {
            Uri uri = Uri.parse(url);
            for (String key : uri.getQueryParameterNames()) {
                if (key.startsWith("s_")) {
                    statusBarStyleJson.put(key.substring(2), uri.getQueryParameter(key));
                } else if (key.startsWith("n_")) {
                    navigationBarStyleJson.put(key.substring(2), uri.getQueryParameter(key));
                } else if (key.startsWith("a_")) {
                    actionBarStyleJson.put(key.substring(2), uri.getQueryParameter(key));
                } else if (key.equalsIgnoreCase("show_sicon")) {
                    intent.putExtra("show_sicon", uri.getQueryParameter(key));
                } else if (key.equalsIgnoreCase("show_dicon")) {
                    intent.putExtra("show_dicon", uri.getQueryParameter(key));
                } else if (key.equalsIgnoreCase("show_ricon")) {
                    intent.putExtra("show_ricon", uri.getQueryParameter(key));
                } else if (key.equalsIgnoreCase(TAG_WEB_LAUNCH_MODE)) {
                    String webLaunchMode = uri.getQueryParameter(key);
                    if (!TextUtils.isEmpty(webLaunchMode)) {
                        try {
                            mWebLaunchMode = Integer.parseInt(webLaunchMode);
                        } catch (Exception e) {
                            Log.e(TAG, "parsing lauchmode params from URL", e);
                            mWebLaunchMode = LAUNCH_MODE_DEFAULT;
                        }
                    }
                } else if (key.equalsIgnoreCase("landscape")) {
                    // getBooleanQueryParameter reads "false" and "0", in any case, as false and
                    // any other present value as true.
                    mLandscape = uri.getBooleanQueryParameter("landscape", false);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "parsing style params from URL", e);
        }

        if (TextUtils.isEmpty(intent.getStringExtra("statusBarStyle"))
                && statusBarStyleJson.length() > 0) {
            intent.putExtra("statusBarStyle", statusBarStyleJson.toString());
        }
        if (TextUtils.isEmpty(intent.getStringExtra("navigationBarStyle"))
                && navigationBarStyleJson.length() > 0) {
            intent.putExtra("navigationBarStyle", navigationBarStyleJson.toString());
        }
        if (TextUtils.isEmpty(intent.getStringExtra("actionBarStyle"))
                && actionBarStyleJson.length() > 0) {
            intent.putExtra("actionBarStyle", actionBarStyleJson.toString());
        }
        setIntent(intent);
    }

    @Override
    public void refreshData() {
        super.refreshData();
        // The fragment is refreshed only once it is added to this activity.
        if (mFragment != null && mFragment.isAdded()) {
            mFragment.refreshData();
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        WaterMarkView waterMarkView = getWaterMarkView();
        // The watermark text is set only when the URL contains Constants.AI_RECOMMEND_URL; the
        // int-resource overload below makes the same check.
        if (waterMarkView != null && getUrl().contains(Constants.AI_RECOMMEND_URL)) {
            waterMarkView.setText("内测版本，请勿外发！", "内容为AI生成，仅供参考");
        }
    }

    @Override
    protected void setOrientationIfNecessary() {
        // Any exception from the orientation request is logged at info level and otherwise
        // ignored.
        try {
            // The rotation is requested only from portrait.
            if (mLandscape && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } catch (Exception e) {
            Log.i(TAG, "try set orientation exception.", e);
        }
    }

    @Override
    public void setStatusBarPadding(boolean isBlackText) {
        // Forwarded only when the fragment implements StatusBarConfigable; otherwise the call does
        // nothing.
        if (mFragment instanceof StatusBarConfigable) {
            ((StatusBarConfigable) mFragment).setStatusBarPadding(isBlackText);
        }
    }

    /**
     * Returns true when there is no URL or no n_support_translucent parameter; otherwise
     * Boolean.parseBoolean is true only for "true" in any case, so "no" or "1" gives false.
     */
    @Override
    protected boolean supportTranslucentNavigation() {
        String url = getUrl();
        if (TextUtils.isEmpty(url)) {
            return true;
        } else {
            String supportTranslucent =
                    Uri.parse(url).getQueryParameter("n_support_translucent");
            if (supportTranslucent != null) {
                try {
                    return Boolean.parseBoolean(supportTranslucent);
                } catch (Exception e) {
                    Log.e(TAG, "supportTranslucent is illegal params:" + e);
                    return true;
                }
            } else {
                return true;
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        WaterMarkView waterMarkView = getWaterMarkView();
        if (waterMarkView != null && getUrl().contains(Constants.AI_RECOMMEND_URL)) {
            waterMarkView.setText("内测版本，请勿外发！", "内容为AI生成，仅供参考");
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.common_web_activity;
    }

    /**
     * Hook for subclasses; its result is what the fragment listener's onLoadTimeout returns.
     */
    protected boolean onLoadTimeout() {
        return false;
    }
}
