/*
 * Parses a JSON page configuration into tab lists and into search, sign-in, detail-page and icon
 * settings; getDefaultPageConfig instead builds a fixed four-tab fallback from a base URL. Callers
 * use the resulting tab list to convert between tab indices and tags, to build fragment arguments,
 * to choose fragment classes for bottom tabs, and to decide which detail page type to open. The
 * constructor ends by writing static fields (default selected tab index and tag, default back tag)
 * that all instances share, so the most recently parsed config determines them. Page icons are
 * returned at once from the memory cache or bundled resources, and a newer icon is delivered later
 * through a callback on the main thread.
 */
package com.xiaomi.appuniverse.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_ui.detail.DetailType;
import com.xiaomi.appuniverse.common.image.Image;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.data.LanguageManager;
import com.xiaomi.appuniverse.data.OverlayedJSONObject;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.ui.IPageFragment;
import com.xiaomi.appuniverse.ui.ITabActivity;
import com.xiaomi.appuniverse.ui.MainBottomTabFragmentWithSearch;
import com.xiaomi.appuniverse.ui.MainBottomTabFragmentWithTitle;
import com.xiaomi.appuniverse.ui.PagerTabsInfo;
import com.xiaomi.appuniverse.ui.PagerWebFragmentInPrimaryTab;
import com.xiaomi.appuniverse.ui.PersonalFragment;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.Features;
import com.xiaomi.appuniverse.util.JSONUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TalkBackUtil;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageConfig {
    private static final String TAG = "PageConfig";
    public final boolean useBottomTab = true;
    public static final int TAB_INDEX_HOME = 0;
    public static final String TAB_TAG_HOME = "home";
    public static final String TAB_TAB_HOME_GAME_SUBSCRIBE = "home_subscribe_game";
    public static final String TAB_TAG_DOWNLOAD_HISTORY = "download_history_";
    /**
     * Marker for "not found" in the index lookups below; it equals the -1 those methods return.
     */
    public static final int TAB_INDEX_UNDEDFINED = -1;
    /**
     * Required key: getLong in the constructor throws JSONException when it is missing or not
     * numeric.
     */
    public volatile long versionCode;

    public volatile String searchUrl;
    public volatile boolean h5BaseSearchResult = false;
    private volatile boolean showSign = false;
    private volatile String unsignedIconUrl = null;
    private volatile String signFailIconUrl = null;
    private volatile String signedIconUrl = null;
    private volatile String signText = null;
    private volatile JSONObject coinSign = null;
    public String originJson;
    public BubbleInfo checkInBubbleInfo;
    private volatile String bottomTabTextPressedColorDark = null;
    private volatile String bottomTabTextPressedColor = null;
    private volatile boolean isIconPressedEnlarge = false;
    public List<TabInfo> tabs;
    public List<TabInfo> gameTabs = new ArrayList<>();
    public String packageDisplayRegions;
    public volatile String detailUrl;
    public volatile String detailV2Url = "file://detailV2.html";
    private boolean allowLoadDetailV2Page=true;
    public volatile boolean isNewStyleLoadingSupported = true;
    public boolean isFirstRecommendSupported = Features.get().isDefaultFirstRecommendSupported();
    public BubbleInfo searchBubbleInfo;

    public BubbleInfo voiceSearchBubbleInfo; //语音搜索提示
    public List<String> gameCenterDisplayRegions = new ArrayList<>();
    /**
     * Computed during field initialisation, before the constructor body runs, so the JSON key
     * "showSearchSpeechIcon" can still override it.
     */
    public boolean showSearchSpeechIcon=isDefaultShowSpeechIcon();
    public static boolean shouldReloadBackPage;
    public volatile String iconUrl;

    public volatile String iconName;
    /**
     * Static and shared by every instance; initDefaultSelectedTab overwrites it when the default
     * tab has a flagged sub-tab, and otherwise sets it only while it is still empty.
     */
    public static String defaultSelectedPageTag;
    /**
     * Static; initDefaultSelectedTab changes it only when some tab is flagged default-selected, so
     * otherwise it keeps its earlier value, which is 0 at first.
     */
    public static int defaultSelectedBottomTabIndex;
    /**
     * Static; initDefaultBackPageTag resets it to "" on every parse and then fills it.
     */
    private static String defaultBackToPageTag;
    public String detailDownloadJumpTag="recommendTab";

    /**
     * Returns false when TalkBackUtil reports TalkBack as enabled, so the speech icon is hidden by
     * default in that case.
     */
    protected boolean isDefaultShowSpeechIcon(){
        return !TalkBackUtil.INSTANCE.isTalkBackEnable();
    }

    public interface PageConfigListener {
        void onPageConfigChanged();
    }

    /**
     * Leaves tabs null and does not touch the static defaults; getDefaultPageConfig fills in the
     * fields itself.
     */
    protected PageConfig(){

    }

    /**
     * Only versionCode and the tabs array are required, and a missing one throws JSONException;
     * every other key falls back to "" or false, or to the field's initial value where a default
     * is passed.
     */
    public PageConfig(String originJson) throws JSONException {
        JSONObject jsonObject = new OverlayedJSONObject(originJson);
        this.originJson = originJson;
        this.versionCode = jsonObject.getLong("versionCode");
        // optString returns "" rather than null when the key is absent, so callers test this with
        // isEmpty.
        this.searchUrl = jsonObject.optString("searchGuide");
        this.h5BaseSearchResult=jsonObject.optBoolean("searchResultH5");
        this.coinSign = jsonObject.optJSONObject("coinSign");
        if (this.coinSign != null) {
            setCoinSignValues(this.coinSign);
        }
        checkInBubbleInfo=BubbleInfo.createFrom(jsonObject.optJSONObject("checkInBubbleInfo"));
        // Either colour may end up as ""; getBtmTextPressedColor returns null unless both are
        // non-empty.
        this.bottomTabTextPressedColorDark = jsonObject.optString("btmTextPressedColorDark");
        this.bottomTabTextPressedColor = jsonObject.optString("btmTextPressedColorNormal");
        this.isIconPressedEnlarge = jsonObject.optBoolean("isIconPressedEnlarge");
        // Has to run before initDefaultSelectedTab and initDefaultBackPageTag, because both read
        // this.tabs.
        initTabs(jsonObject);
        // "detailUrlV2" takes precedence; if it is absent, "detailUrl" is used, and if that is
        // absent too the result is "".
        this.detailUrl = jsonObject.optString("detailUrlV2", jsonObject.optString("detailUrl"));
        this.detailV2Url = jsonObject.optString("detailV2Url", detailV2Url);
        this.isNewStyleLoadingSupported = jsonObject.optBoolean("newStyleLoadingSupported", isNewStyleLoadingSupported);
        this.isFirstRecommendSupported = jsonObject.optBoolean("firstRecommendSupported", isFirstRecommendSupported);
        this.searchBubbleInfo = BubbleInfo.createFrom(jsonObject.optJSONObject("searchBubble"));
        this.voiceSearchBubbleInfo=BubbleInfo.createFrom(jsonObject.optJSONObject("voiceSearchBubble"));

        JSONArray gameRegionsArr = jsonObject.optJSONArray("gameCenterDisplayRegions");
        if (gameRegionsArr != null) {
            this.gameCenterDisplayRegions = JSONUtils.parseJSONStringArray(gameRegionsArr);
        }
        // If the key is missing or not an array, gameTabs keeps its initial empty list and never
        // becomes null.
        if (jsonObject.has("gameTabs")) {
            JSONArray arr = jsonObject.optJSONArray("gameTabs");
            if (arr != null) {
                this.gameTabs = TabInfo.fromJSON(arr);
            }
        }
        this.showSearchSpeechIcon = jsonObject.optBoolean("showSearchSpeechIcon", this.showSearchSpeechIcon);
        this.iconUrl = jsonObject.optString("pageIcon");
        this.iconName=jsonObject.optString("icon");
        // These two calls write static fields, so constructing any PageConfig changes the defaults
        // seen by every other instance.
        initDefaultSelectedTab();
        initDefaultBackPageTag();
        allowLoadDetailV2Page =jsonObject.optBoolean("allowLoadDetailV2Page",allowLoadDetailV2Page);
        this.detailDownloadJumpTag=jsonObject.optString("detailDownloadJumpTag",detailDownloadJumpTag);
    }

    /**
     * Each tab URL is homeUrl with a page file name appended directly, for example "base/" gives
     * "base/index.html", so homeUrl must already end with its separator. Titles are keyed by "cn",
     * "en" and "tw" to match getLang, and no static defaults are set.
     */
    public static PageConfig getDefaultPageConfig(String homeUrl) {
        PageConfig pageConfig = new PageConfig();
        pageConfig.versionCode = 1;
        pageConfig.h5BaseSearchResult = false;
        pageConfig.showSign = false;
        List<TabInfo> tabs = new ArrayList<>();
        Map<String, String> homeTitles = new HashMap<>();
        homeTitles.put("cn", "\u7cbe\u54c1");
        homeTitles.put("en", "Home");
        homeTitles.put("tw", "\u7cbe\u54c1");
        tabs.add(new TabInfo.Builder()
                .setTitles(homeTitles)
                .setUrl(homeUrl + "index.html")
                .setTag("index").build());
        Map<String, String> rankTitles = new HashMap<>();
        rankTitles.put("cn", "\u6392\u884c");
        rankTitles.put("en", "Rank");
        rankTitles.put("tw", "\u6392\u884c");
        tabs.add(new TabInfo.Builder()
                .setTitles(rankTitles)
                .setUrl(homeUrl + "rank.html")
                .setTag("rank").build());
        Map<String, String> catTitles = new HashMap<>();
        catTitles.put("cn", "\u5206\u7c7b");
        catTitles.put("en", "Cate");
        catTitles.put("tw", "\u5206\u7c7b");
        tabs.add(new TabInfo.Builder()
                .setTitles(catTitles)
                .setUrl(homeUrl + "cat-list.html")
                .setTag("category").build());
        Map<String, String> mineTitles = new HashMap<>();
        mineTitles.put("cn", "\u6211\u7684");
        mineTitles.put("en", "Mine");
        mineTitles.put("tw", "\u6211\u7684");
        tabs.add(new TabInfo.Builder()
                .setTitles(mineTitles)
                .setUrl(homeUrl + "mine.html")
                .setTag("mine").build());
        pageConfig.tabs = tabs;
        return pageConfig;
    }

    /**
     * getJSONArray throws when "tabs" is missing. Only top-level tabs flagged by
     * shouldFilterNativeSingleTab are removed, and sub-tabs are left as they are.
     */
    private void initTabs(JSONObject jsonObject) throws JSONException {
        this.tabs = TabInfo.fromJSON(jsonObject.getJSONArray("tabs"));
        for (Iterator<TabInfo> it = tabs.iterator(); it.hasNext(); ) {
            TabInfo tabInfo = it.next();
            if (tabInfo.shouldFilterNativeSingleTab()) {
                Log.i(TAG, "initTabs InValid Tag = " + tabInfo.getTag());
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                it.remove();
            }
        }
    }

    /**
     * Unlike the constructor's reads, optString with a null fallback leaves each URL or text null
     * when it is absent; showSign defaults to false.
     */
    private void setCoinSignValues(JSONObject coinSignObject) {
        showSign = coinSignObject.optBoolean("showSign");
        unsignedIconUrl = coinSignObject.optString("unsignedIconUrl", null);
        signFailIconUrl = coinSignObject.optString("signFailIconUrl", null);
        signedIconUrl = coinSignObject.optString("signedIconUrl", null);
        signText = coinSignObject.optString("signText", null);
    }

    public boolean showSign() {
        return showSign;
    }

    /**
     * Picks the dark or the normal colour according to Client.isEnableDarkMode, but only when both
     * are configured; if either is empty it returns null.
     */
    public String getBtmTextPressedColor() {
        if (!TextUtils.isEmpty(bottomTabTextPressedColorDark) && !TextUtils.isEmpty(bottomTabTextPressedColor)) {
            return Client.isEnableDarkMode() ? bottomTabTextPressedColorDark : bottomTabTextPressedColor;
        }
        return null;
    }

    public String getUnsignedIconUrl() {
        return unsignedIconUrl;
    }

    public String getSignFailIconUrl() {
        return signFailIconUrl;
    }

    public String getSignedIconUrl() {
        return signedIconUrl;
    }

    public String getSignText() {
        return signText;
    }

    public boolean getIsIconPressedEnlarge() {
        return isIconPressedEnlarge;
    }

    /**
     * Chinese locales are keyed by their country and all others by their language. The value is
     * lower-cased, and an empty value falls back to "cn"; the keys match the title maps used in
     * this class.
     */
    public static String getLang() {
        LanguageManager languageManager = LanguageManager.get();
        String lang;
        if (languageManager.isChineseLanguage()) {
            lang = languageManager.getCountry();
        } else {
            lang = languageManager.getLanguage();
        }
        return TextUtils.isEmpty(lang) ? "cn" : lang.toLowerCase();
    }

    /**
     * srcBundle is copied first, so the keys written afterwards replace any caller entries with
     * the same name. "extra_tab" and "tabIndex" both carry currentTabIndex.
     */
    protected Bundle buildArgs(TabInfo tabInfo, int currentTabIndex, int tabIndex, int subTabIndex, Bundle srcBundle) {
        Bundle bundle = new Bundle();
        if (srcBundle != null) {
            bundle.putAll(srcBundle);
        }
        String tabFragmentUrl = tabInfo.getUrl();
        String tag = tabInfo.getTag();
        bundle.putString("tag", tag);
        bundle.putInt("extra_tab", currentTabIndex);
        bundle.putString("url", tabFragmentUrl);
        bundle.putBoolean("ignoreFragmentRecreate", true);
        bundle.putInt("tabIndex", currentTabIndex);
        bundle.putInt("requestedTabIndex", tabIndex);
        bundle.putInt("requestedSubTabIndex", subTabIndex);
        return bundle;
    }

    /**
     * Same as the five-argument form with the requested sub-tab index fixed at 0.
     */
    protected Bundle buildArgs(TabInfo tabInfo, int currentTabIndex, int tabIndex, Bundle srcBundle) {
        return buildArgs(tabInfo, currentTabIndex, tabIndex, 0, srcBundle);
    }

    public static PageConfig get() {
        return WebResourceManager.getManager().getPageConfig();
    }

    /**
     * Any out-of-range value becomes 0: with four tabs, 7 gives 0 and -1 gives 0. With an empty
     * list it still returns 0.
     */
    public int toValidTabIndex(int tab) {
        return toValidTabIndex(tab, tabs);
    }

    public boolean isTabValid(int tab) {
        return isTabValid(tab, tabs);
    }

    public boolean isTabValid(int tab, List<TabInfo> tabList) {
        return tab >= 0 && tab < tabList.size();
    }

    public int toValidTabIndex(int tab, List<TabInfo> tabList) {
        if (!isTabValid(tab, tabList)) {
            tab = 0;
        }
        return tab;
    }

    public ITabActivity.FragmentInfo getFragmentInfo(int tabIndex, int requestedTabIndex, int requestedSubTabIndex, Bundle srcBundle) {
        requestedTabIndex = toValidTabIndex(requestedTabIndex);
        ITabActivity.FragmentInfo fragmentInfo = null;
        TabInfo tabInfo = this.tabs.get(tabIndex);
        String url = tabInfo.getUrl();
        if (TextUtils.isEmpty(url)) {
            return fragmentInfo;
        }
        Bundle bundle = buildArgs(tabInfo, tabIndex, requestedTabIndex, requestedSubTabIndex, srcBundle);
        if (url.startsWith("market://")) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (TextUtils.equals(host, "mine")) {
                fragmentInfo = new ITabActivity.FragmentInfo(PersonalFragment.class, bundle, false);
            }
        } else {
            // getBottomFragmentClazz may add "tabConfig" to this same bundle, so it has to run
            // after buildArgs and before the bundle is handed to FragmentInfo.
            Class<? extends BaseFragment> clazz = getBottomFragmentClazz(tabInfo, bundle);
            fragmentInfo = new ITabActivity.FragmentInfo(clazz, bundle, false);
            fragmentInfo.isMineFragment = tabInfo.isMineTab();
        }
        return fragmentInfo;
    }

    /**
     * A tab without sub-tabs gets a single-page class. A tab with sub-tabs gets a pager: its
     * PagerTabsInfo is stored in the bundle, and the tab's native pager class is used, or
     * PagerWebFragmentInPrimaryTab when it has none.
     */
    private Class<? extends BaseFragment> getBottomFragmentClazz(TabInfo tabInfo, Bundle bundle) {
        Class<? extends BaseFragment> clazz = null;
        if (tabInfo.getSubTabs().isEmpty()) {
            clazz = getNonSubTabBottomFragmentClazz(tabInfo);
        } else {
            PagerTabsInfo curSubTabsInfo = PagerTabsInfo.fromTabInfo(tabInfo);
            bundle.putParcelable("tabConfig", curSubTabsInfo);
            clazz = tabInfo.getNativePagerFragmentClazz();
            if (clazz == null) {
                clazz = PagerWebFragmentInPrimaryTab.class;
            }
        }
        return clazz;
    }

    /**
     * Out-of-range indices are clamped to 0 before the lookup.
     */
    public TabInfo getTabInfo(int tabIndex) {
        tabIndex = toValidTabIndex(tabIndex);
        return tabs.get(tabIndex);
    }

    /**
     * Resolves the tag against the config returned by get(), not against this instance. Returns
     * the matching sub-tab when the tag names one, the top-level tab otherwise, and null for an
     * empty or unknown tag.
     */
    public TabInfo getTabInfoByTag(String tabTag) {
        TabInfo tabInfo = null;
        if (TextUtils.isEmpty(tabTag)) {
            return tabInfo;
        }
        int[] tabIndexs = get().getTabIndexAndSubIndexFromTag(tabTag);
        if (tabIndexs[0] != PageConfig.TAB_INDEX_UNDEDFINED) {
            tabInfo = get().getTabInfo(tabIndexs[0]);
            if (tabIndexs[1] != PageConfig.TAB_INDEX_UNDEDFINED) {
                tabInfo = tabInfo.getSubTabs().get(tabIndexs[1]);
            }
        }
        return tabInfo;
    }

    /**
     * Checked in this order: the debug flag forces H5; V2 is chosen when it is allowed, its URL is
     * set and the mapped local file exists; H5 is chosen when detailUrl is non-empty; NATIVE is
     * the last resort.
     */
    public DetailType getDetailType() {
        if (MarketUtils.DEBUG_FORCE_DETAIL_H5) {
            return DetailType.H5;
        }
        if (allowLoadDetailV2Page && !TextUtils.isEmpty(detailV2Url)) {
            String filePath=detailV2Url.replace("file://","/");
            String v2Path=WebResourceManager.getManager().getWebResFilePath(filePath);
            if (new File(v2Path).exists()) {
                return DetailType.V2;
            }
        }
        if (!TextUtils.isEmpty(detailUrl)) {
            return DetailType.H5;
        }
        return DetailType.NATIVE;
    }

    /**
     * Returns null for an invalid tabIndex. An invalid subTabIndex, including any index on a tab
     * with no sub-tabs, falls back to the tab's own tag: (1, 0) on a tab without sub-tabs gives
     * tab 1's tag.
     */
    public String getTabTagFromIndexAndSubIndex(int tabIndex, int subTabIndex) {
        String tag = null;
        if (!isTabValid(tabIndex)) {
            return tag;
        }
        TabInfo curTabInfo = tabs.get(tabIndex);
        List<TabInfo> subTabInfos = curTabInfo.getSubTabs();
        if (isTabValid(subTabIndex, subTabInfos)) {
            TabInfo subTabInfo = subTabInfos.get(subTabIndex);
            tag = subTabInfo.getTag();
        } else {
            tag = curTabInfo.getTag();
        }
        return tag;
    }

    /**
     * Scans the tabs in order and returns the first match. A tab's own tag is checked before its
     * sub-tabs, giving {i, -1} for a top-level match and {i, j} for a sub-tab match; no match
     * gives {-1, -1}.
     */
    public int[] getTabIndexAndSubIndexFromTag(String tab) {
        int[] result = {-1, -1};
        for (int i = 0; i < tabs.size(); i++) {
            TabInfo tabInfo = tabs.get(i);
            if (TextUtils.equals(tab, tabInfo.getTag())) {
                result[0] = i;
                return result;
            }
            List<TabInfo> subTabInfos = tabInfo.getSubTabs();
            for (int j = 0; j < subTabInfos.size(); j++) {
                TabInfo subTabInfo = subTabInfos.get(j);
                if (TextUtils.equals(tab, subTabInfo.getTag())) {
                    result[0] = i;
                    result[1] = j;
                    return result;
                }
            }
        }
        // "home" maps to index 0 only when no real tab or sub-tab carries that tag.
        if (TextUtils.equals(tab, TAB_TAG_HOME)) {
            result[0] = TAB_INDEX_HOME;
        }
        return result;
    }

    /**
     * Looks only at top-level tags, so a sub-tab tag returns -1 unless it is "home".
     */
    public int getTabIndexFromTag(String tab) {
        for (int i = 0; i < tabs.size(); i++) {
            TabInfo tabInfo = tabs.get(i);
            if (TextUtils.equals(tab, tabInfo.getTag())) {
                return i;
            }
        }
        if (TextUtils.equals(tab, TAB_TAG_HOME)) {
            return TAB_INDEX_HOME;
        }
        return TAB_INDEX_UNDEDFINED;
    }

    /**
     * The index counts positions within that tab's own sub-tab list. Returns -1 when tabIndex is
     * out of range or when no sub-tab matches.
     */
    public int getSubTabIndexFromTag(int tabIndex, String subTabTag) {
        if (tabIndex < 0 || tabIndex >= tabs.size()) {
            return -1;
        }
        int subIndex = 0;
        TabInfo tabInfo = tabs.get(tabIndex);
        List<TabInfo> subTabInfos = tabInfo.getSubTabs();
        for (TabInfo subTabInfo : subTabInfos) {
            if (TextUtils.equals(subTabTag, subTabInfo.getTag())) {
                return subIndex;
            }
            subIndex++;
        }
        return -1;
    }

    public String getTabTagFromIndex(int tabIndex) {
        if (tabIndex < 0 || tabIndex >= tabs.size()) {
            return null;
        }
        TabInfo tabInfo = tabs.get(tabIndex);
        return tabInfo.getTag();
    }

    /**
     * Passing -1 means no fallback resource is decoded, because getPageIcon only uses defaultIcon
     * when it is positive.
     */
    public Bitmap getPageIcon(IPageFragment.PageIconLoadCallback callback) {
        return getPageIcon(callback,-1);
    }



    /**
     * Reads only the memory cache and starts no load; it returns null when iconUrl is empty or
     * nothing is cached.
     */
    private Bitmap getCachedIcon() {
        if (!TextUtils.isEmpty(iconUrl)) {
            Image image = Image.get(iconUrl);
            return image.getMemoryCachedBitmap();
        }
        return null;
    }

    /**
     * A cached, non-recycled server icon is returned at once, and in that case no load is started.
     * Otherwise it tries the drawable named iconName, then defaultIcon, and may return null while
     * the server icon loads.
     */
    public Bitmap getPageIcon(IPageFragment.PageIconLoadCallback callback, int defaultIcon) {
        Bitmap cloudBitmap = getCachedIcon();
        if(cloudBitmap!=null&&!cloudBitmap.isRecycled()){
            return cloudBitmap;
        }
        Bitmap bitmap=null;
        if(!TextUtils.isEmpty(iconName)){
            int id = AppGlobals.getResources().getIdentifier(iconName, "drawable", AppGlobals.getPkgName());
            // getIdentifier returns 0 when no drawable with that name exists, hence the positive
            // check.
            if(id>0){
                 bitmap= BitmapFactory.decodeResource(AppGlobals.getResources(), id);
            }
        }
        if (bitmap == null&&defaultIcon>0) {
            bitmap=BitmapFactory.decodeResource(AppGlobals.getResources(), defaultIcon);
        }
        // Runs even when a local bitmap was found, so the server icon can replace it later through
        // the callback.
        loadIconFromServer(callback);
        return bitmap;
    }

    /**
     * The callback runs only after a successful load that yields a non-recycled bitmap;
     * cancellation and failure are silently ignored, and a null callback is tolerated.
     */
    private void loadIconFromServer(final IPageFragment.PageIconLoadCallback callback) {
        if (TextUtils.isEmpty(iconUrl)) {Log.e(TAG, "load icon error as iconUrl is null");return;}
        Image image = Image.get(iconUrl);
        ImageLoader.getImageLoader().loadImage(image, new Image.ImageLoadCallback() {
            @Override
            public void onImageLoadSuccessful(Image successImage) {
                final Bitmap bitmap = successImage.getMemoryCachedBitmap();
                if (bitmap == null || bitmap.isRecycled()) {
                    return;
                }
                // The image loader's callback thread is not guaranteed, so delivery is posted to
                // the main thread.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {callback.onPageIconLoaded(bitmap);}
                    }
                });
            }

            @Override
            public void onImageLoadCanceled(Image imaget) {

            }

            @Override
            public void onImageLoadFailed(Image imaget) {

            }
        });
    }



    /**
     * A native tab's own fragment class wins; without one, the head type decides between the title
     * and search variants.
     */
    private Class<? extends BaseFragment> getNonSubTabBottomFragmentClazz(TabInfo tabInfo) {
        Class<? extends BaseFragment> fragmentClazz;
        Class<? extends BaseFragment> clazz = tabInfo.isNativeTab() ? tabInfo.getNativeNonSubTabFragmentClazz() : null;
        if (clazz != null) {
            fragmentClazz = clazz;
        } else {
            // head type 1 shows a title bar, anything else a search bar
            if (tabInfo.fragmentHeadType == 1) {
                fragmentClazz = MainBottomTabFragmentWithTitle.class;
            } else {
                fragmentClazz = MainBottomTabFragmentWithSearch.class;
            }
        }
        return fragmentClazz;
    }

    /**
     * Returns "" for an empty tag, and collapses any tag that starts with the suggest-category
     * prefix to the bare prefix, e.g. "native_market_game_suggest_category_3" becomes
     * "native_market_game_suggest_category"; other tags are returned unchanged.
     */
    public static String handleTabTag(String tab) {
        if (TextUtils.isEmpty(tab)) {
            return "";
        } else if (tab.startsWith("native_market_game_suggest_category")) {
            return "native_market_game_suggest_category";
        }
        return tab;
    }

    /**
     * An empty or null tag gives false; otherwise this is a prefix check.
     */
    public static boolean isRankTabPage(String tag) {
        return TextUtils.isEmpty(tag) ? false : tag.startsWith("native_rank_tab_");
    }

    public static boolean isDownloadHistoryTab(String tag) {
        return TextUtils.isEmpty(tag) ? false : tag.startsWith(TAB_TAG_DOWNLOAD_HISTORY);
    }

    /**
     * The titles, URLs and tags lists are matched by position, so page 0 is the app page and page
     * 1 the game page. Titles have only "cn" and "en" keys, URLs are empty, and both tags begin
     * with TAB_TAG_DOWNLOAD_HISTORY, so isDownloadHistoryTab accepts them.
     */
    public static PagerTabsInfo getDownloadHistoryPageConfig() {
        PagerTabsInfo.Builder builder = new PagerTabsInfo.Builder();
        List<Map<String, String>> titles = new ArrayList<>();

        Map<String, String> title = new HashMap<>();
        title.put("cn", "\u5e94\u7528");
        title.put("en", "App");
        titles.add(title);

        title = new HashMap<>();
        title.put("cn", "\u6e38\u620f");
        title.put("en", "Game");
        titles.add(title);

        builder.setTitles(titles);

        List<String> urls = new ArrayList<>();
        urls.add("");
        urls.add("");
        builder.setUrls(urls);

        List<String> tags = new ArrayList<>();
        tags.add("download_history_app");
        tags.add("download_history_game");
        builder.setTags(tags);
        return builder.build();
    }

    public String getDefaultBackToPageTag() {
        return defaultBackToPageTag;
    }

    /**
     * Needs at least one tab, since getTabInfo(0) throws on an empty list. The first flagged tab
     * sets the static index, and getTabInfo clamps a stale index past the end to tab 0 without
     * changing the stored value.
     */
    private void initDefaultSelectedTab() {
        if (this.tabs == null) {
            return;
        }
        for (int idx = 0; idx < this.tabs.size(); idx++) {
            TabInfo tabInfo = this.tabs.get(idx);
            if (tabInfo.isDefaultSelected()) {
                defaultSelectedBottomTabIndex = idx;
                break;
            }
        }

        TabInfo tabInfo = getTabInfo(defaultSelectedBottomTabIndex);
        List<TabInfo> subTabsInfo = tabInfo.getSubTabs();
        for (TabInfo subTabInfo : subTabsInfo) {
            if (subTabInfo.isDefaultSelected()) {
                defaultSelectedPageTag = subTabInfo.getTag();
                break;
            }
        }
        if (TextUtils.isEmpty(defaultSelectedPageTag)) {
            defaultSelectedPageTag = tabInfo.getTag();
        }
    }

    /**
     * Checks each top-level tab and then its sub-tabs, in order, and stops at the first one
     * flagged as the default back page. The fallback is tab 0's first sub-tab, or tab 0 itself
     * when it has no sub-tabs, and null when the tab list is empty.
     */
    private void initDefaultBackPageTag() {
        if (this.tabs == null) {
            return;
        }
        defaultBackToPageTag = "";
        for (int idx = 0; idx < this.tabs.size(); idx++) {
            TabInfo tabInfo = this.tabs.get(idx);
            if (tabInfo.isDefaultBackPage()) {
                defaultBackToPageTag = tabInfo.getTag();
                return;
            }
            List<TabInfo> subTabsInfo = tabInfo.getSubTabs();
            for (int subIdx = 0; subIdx < subTabsInfo.size(); subIdx++) {
                TabInfo subTabInfo = subTabsInfo.get(subIdx);
                if (subTabInfo.isDefaultBackPage()) {
                    defaultBackToPageTag = subTabInfo.getTag();
                    return;
                }
            }
        }
        if (TextUtils.isEmpty(defaultBackToPageTag)) {
            defaultBackToPageTag = getTabTagFromIndexAndSubIndex(0, 0);
        }
    }

    /**
     * Resolves the tag against get(). A top-level tag, or "home", counts as single; a sub-tab
     * counts only when it is at index 0 and its parent has exactly one sub-tab, so with sub-tabs
     * [a, b] both "a" and "b" give false. Empty or unknown tags give false.
     */
    public boolean isSingleTab(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return false;
        }
        int[] tabIndexs = get().getTabIndexAndSubIndexFromTag(tag);
        if (tabIndexs[0] != PageConfig.TAB_INDEX_UNDEDFINED) {
            if (tabIndexs[1] != PageConfig.TAB_INDEX_UNDEDFINED) {
                return tabIndexs[1] != 0 ? false : get().getTabInfo(tabIndexs[0]).getSubTabs().size() == 1;
            }
            return true;
        }
        return false;
    }
}
