/*
 * Holds one tab parsed from a JSON page config, along with its nested sub-tabs and schedule tabs,
 * and works out what that tab shows. fromJSON builds the tree recursively: top-level entries read
 * the V2 icon fields and sub-tabs read the special icon fields. The native fragment lookups, the
 * single-tab filter and the URL parameter edits all branch on whether sub-tabs exist. Icon loading
 * either returns a bundled drawable at once or fetches the pressed and normal bitmaps
 * asynchronously into shared fields, then combines them into a selected-state drawable once both
 * have arrived.
 */
package com.xiaomi.appuniverse.model;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.base.NativeInTabFragmentInfo;
import com.xiaomi.appuniverse.business_ui.base.NativeInTabFragmentInfoManager;
import com.xiaomi.appuniverse.business_ui.main.app_assemble.NativeAppAssemblePagerFragment;
import com.xiaomi.appuniverse.business_ui.main.game.NativeGamePageFragment;
import com.xiaomi.appuniverse.business_ui.main.homeV2.NativeHomePagePagerFragmentV2;
import com.xiaomi.appuniverse.business_ui.main.live.NativeLivePagerFragment;
import com.xiaomi.appuniverse.business_ui.main.mine.NativeMinePagerFragment;
import com.xiaomi.appuniverse.business_ui.main.rank.NativeRankPageFragment;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.GlideUtil;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabInfo {

    private static final String TAG = "TabInfo";
    private static final File sIconFolder = new File(AppGlobals.getFilesDir(), "tab_icon");
    /**
     * Maps a tab tag to a bundled drawable resource id; getDefaultTabIconDrawble falls back to
     * tab_icon_index for tags that are not in it.
     */
    private static Map<String, Integer> sDefaultTabIconResource = DefaultTabResource.Companion.getDefaultTabIcons();

    /**
     * Values for fragmentHeadType; fromJSON uses FRAGMENT_HEAD_SEARCH when the key is absent.
     */
    public static final int FRAGMENT_HEAD_SEARCH = 0;
    public static final int FRAGMENT_HEAD_TITLE = 1;

    /**
     * Titles keyed by language code; getTitle picks the current language and falls back to the
     * "cn" entry.
     */
    private Map<String, String> titles = CollectionUtils.newHashMap();
    private String tag;
    private boolean defaultSelected = false;
    private boolean defaultBackPage = false;
    private String url;
    /**
     * Bitmaps delivered by the asynchronous icon loads; they stay set after a load, and
     * createTabIcon runs only once both are non-null.
     */
    private Bitmap mNormalIconBg;
    private Bitmap mPressedIconBg;
    /**
     * Icon URLs for the normal and selected states in light and dark variants; for top-level tabs,
     * fromJSON fills empty dark URLs from the light ones.
     */
    public String iconNormalUrl;
    public String iconPressedUrl;
    public String iconNormalDarkUrl;
    public String iconPressedDarkUrl;
    public String topTabBackground;
    public boolean abNormal = false;
    public String subTabPopIcon;
    public boolean showTitle = true;
    public boolean allowHotPot = true;
    public int subTabPopIconWidth;
    public int subTabPopIconHeight;
    public BubbleInfo bubbleInfo;
    public SubscribeGameInfo subscribeGameInfo;

    private List<TabInfo> subTabs = CollectionUtils.newArrayList();
    public boolean needPreload = false;
    public boolean needRequst = false;
    public int fragmentHeadType = FRAGMENT_HEAD_SEARCH;
    public String backPageTag = "";
    /**
     * Volatile so that a value written by setExposed on one thread is visible to reads on other
     * threads.
     */
    private volatile boolean isExposed = false;
    private String ballTabConfig;
    private final List<ScheduleTab> scheduleTabList = CollectionUtils.newArrayList();

    public List<ScheduleTab> getScheduleTabList() {
        return scheduleTabList;
    }

    /**
     * Appends the extra parameters to this tab's own url only when it has no sub-tabs; otherwise
     * only each sub-tab's url changes and this tab's url is left as it is.
     */
    public void addExtraZoneParamsToUrl(HashMap<String, ?> extraParams) {
        if (getSubTabs().isEmpty()) {
            url = UriUtils.appendParameters(url, extraParams);
        } else {
            for (TabInfo subTab : subTabs) {
                subTab.url = UriUtils.appendParameters(subTab.url, extraParams);
            }
        }
    }

    /**
     * Reverses addExtraZoneParamsToUrl by key: the same branch on sub-tabs is taken, and
     * parameters are removed by name whatever their values.
     */
    public void removeExtraZoneParamsFromUrl(HashMap<String, ?> extraParams) {
        if (getSubTabs().isEmpty()) {
            url = UriUtils.removeParameters(url, extraParams.keySet());
        } else {
            for (TabInfo subTab : subTabs) {
                subTab.url = UriUtils.removeParameters(subTab.url, extraParams.keySet());
            }
        }
    }

    /**
     * A tab counts as native only when its tag has the "native_" prefix; an empty or null tag
     * never does.
     */
    public boolean isNativeTab() {
        return !TextUtils.isEmpty(tag) && tag.startsWith("native_");
    }

    /**
     * True when parsing found a non-empty topTabBackground, which only top-level tabs read.
     */
    public boolean isAbNormalTopBg() {
        return !TextUtils.isEmpty(topTabBackground);
    }

    public BubbleInfo getBubbleInfo() {
        return bubbleInfo;
    }

    /**
     * Resolves the pager fragment for a native tab that has at least one sub-tab, mapping the tag
     * to a position and the position to a class. For example, "native_market_game" gives position
     * 2 and so NativeGamePageFragment; any other tag gives -1 and a null result, as does a
     * non-native tab or one without sub-tabs.
     */
    public Class<? extends BaseFragment> getNativePagerFragmentClazz() {
        if (!isNativeTab()) {
            return null;
        }

        if (getSubTabs().size() < 1) {
            return null;
        }

        int pagePosition;
        switch (tag) {
            case "native_market_home":
                pagePosition = 0;
                break;
            case "native_market_mine":
                pagePosition = 1;
                break;
            case "native_market_game":
                pagePosition = 2;
                break;
            case "native_market_rank":
                pagePosition = 3;
                break;
            case "native_app_assemble":
                pagePosition = 4;
                break;
            case "native_market_live":
                pagePosition = 5;
                break;
            default:
                pagePosition = -1;
        }

        switch (pagePosition) {
            case 0:
                return NativeHomePagePagerFragmentV2.class;
            case 1:
                return NativeMinePagerFragment.class;
            case 2:
                return NativeGamePageFragment.class;
            case 3:
                return NativeRankPageFragment.class;
            case 4:
                return NativeAppAssemblePagerFragment.class;
            case 5:
                return NativeLivePagerFragment.class;
            default:
                return null;
        }
    }

    /**
     * Counterpart to getNativePagerFragmentClazz for native tabs without sub-tabs: the class comes
     * from NativeInTabFragmentInfoManager, looked up by tag and url, and is null when that lookup
     * finds nothing.
     */
    public Class<? extends BaseFragment> getNativeNonSubTabFragmentClazz() {
        if (!isNativeTab()) {
            return null;
        }

        if (!getSubTabs().isEmpty()) {
            return null;
        }

        NativeInTabFragmentInfo inTabFragmentInfo = NativeInTabFragmentInfoManager.getManager().getNativeInTabFragmentInfo(getTag(), getUrl());
        if (inTabFragmentInfo != null) {
            return inTabFragmentInfo.getDefaultInTabFragmentClass();
        }
        return null;
    }

    /**
     * Delivers a drawable with normal and selected states to the callback. Dark URLs are used in
     * dark mode or when the app-assemble AB flag is set; if either chosen URL is empty, the
     * callback fails at once with a null drawable.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public void loadTabIcon(TabIconLoadCallback iconLoadCallback, boolean isAppAssembleTabAB) {
        boolean darkModel = Client.isEnableDarkMode();
        String pressedUrl = (darkModel || isAppAssembleTabAB) ? iconPressedDarkUrl : iconPressedUrl;
        String normalUrl = (darkModel || isAppAssembleTabAB) ? iconNormalDarkUrl : iconNormalUrl;
        if (TextUtils.isEmpty(normalUrl) || TextUtils.isEmpty(pressedUrl)) {
            iconLoadCallback.onLoadFailed(null);
            return;
        }

        //内置图片相关路径在DefaultTabResource管理
        if (!TextUtils.isEmpty(tag)) {
            // Both URLs must match the bundled resource for this tag before the local icon is
            // used; a match on only one of them still goes to the asynchronous load.
            boolean matchNormal = DefaultTabResource.Companion.checkMatchLocalResource(tag, normalUrl, false, darkModel);
            boolean matchPressed = DefaultTabResource.Companion.checkMatchLocalResource(tag, pressedUrl, true, darkModel);
            if (matchNormal && matchPressed) {
                Integer resId = DefaultTabResource.Companion.getTabLocalIcon(tag, darkModel);
                // A null resource id for the tag also falls through to the asynchronous load.
                if (resId != null) {
                    Drawable drawable = AppGlobals.getContext().getDrawable(resId);
                    // The local drawable is delivered synchronously, on the calling thread.
                    iconLoadCallback.onTabIconLoaded(drawable);
                    return;
                }
            }
        }

        // Pressed and normal bitmaps are requested one after the other from a background task;
        // each result lands in its own field, and the callback fires when the second of the two
        // has arrived.
        ThreadUtils.runInAsyncTask(() -> {
            loadTabIcon(true, iconLoadCallback, isAppAssembleTabAB);
            loadTabIcon(false, iconLoadCallback, isAppAssembleTabAB);
        });
    }


    /**
     * Loads one state's bitmap with Glide, choosing the URL by the same dark-mode-or-AB rule as
     * the public method, and stores it in mPressedIconBg or mNormalIconBg.
     */
    private void loadTabIcon(final boolean pressed,
                             final TabIconLoadCallback iconLoadCallback,
                             boolean isAppAssembleTabAB) {
        boolean darkModel = Client.isEnableDarkMode() || isAppAssembleTabAB;
        final String iconUrl = pressed ? (darkModel ? iconPressedDarkUrl : iconPressedUrl)
                : (darkModel ? iconNormalDarkUrl : iconNormalUrl);
        GlideUtil.load(AppGlobals.getContext(), iconUrl, new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                if (pressed) {
                    mPressedIconBg = resource;
                } else {
                    mNormalIconBg = resource;
                }

                // Because the bitmaps are kept in fields, once both states have loaded, any later
                // delivery for either state rebuilds the drawable and calls the callback again.
                if (mPressedIconBg != null && mNormalIconBg != null) {
                    StateListDrawable tabIconBg = createTabIcon();
                    iconLoadCallback.onTabIconLoaded(tabIconBg);
                }
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {

            }

            // Each failing state reports on its own, so the callback can receive onLoadFailed
            // twice, or once after a success for the other state.
            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                iconLoadCallback.onLoadFailed(errorDrawable);
            }
        });
    }


    /**
     * Order matters: StateListDrawable uses the first entry whose states match, and the empty
     * state set matches everything, so the selected entry must be added first or the pressed
     * bitmap would never show.
     */
    private StateListDrawable createTabIcon() {
        StateListDrawable stateListDrawable = new StateListDrawable();

        Resources res = AppGlobals.getResources();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected},
                new BitmapDrawable(res, mPressedIconBg));
        stateListDrawable.addState(new int[]{},
                new BitmapDrawable(res, mNormalIconBg));
        return stateListDrawable;
    }

    public Drawable getDefaultTabIconDrawble() {
        int tabIconResId = R.drawable.tab_icon_index;
        if (sDefaultTabIconResource.containsKey(tag)) {
            tabIconResId = sDefaultTabIconResource.get(tag);
        }
        return AppGlobals.getResources().getDrawable(tabIconResId);
    }

    public boolean isMineTab() {
        return TabTag.isMineTab(tag) || getUrl().startsWith("file://mine.html")
                || "mine.html".equals(Uri.parse(url).getLastPathSegment());
    }

    /**
     * Parses every element as a top-level tab; a non-object element, or an element without a title
     * object or tag, throws JSONException and aborts the whole list.
     */
    public static List<TabInfo> fromJSON(JSONArray jsonArray) throws JSONException {
        List<TabInfo> tabInfos = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            tabInfos.add(fromJSON(jsonArray.getJSONObject(i), false));
        }
        return tabInfos;
    }

    /**
     * Builds one tab and, recursively with isSubTab true, its sub-tabs, so only the first level
     * reads the V2 icon keys and topTabBackground while every deeper level reads the special icon
     * keys. The title object and the tag are required; other keys fall back to the field defaults.
     */
    public static TabInfo fromJSON(JSONObject json, boolean isSubTab) throws JSONException {
        TabInfo tabInfo = new TabInfo();
        // Every key of the required title object is copied in as a language entry.
        JSONObject titles = json.getJSONObject("title");
        Iterator<String> keys = titles.keys();
        while (keys.hasNext()) {
            String next = keys.next();
            tabInfo.titles.put(next, titles.getString(next));
        }
        // A missing url is stored as the literal string "null", not a Java null, so the checks
        // that need a non-empty url pass; shouldFilterNativeSingleTab treats "null" as no url.
        tabInfo.url = json.optString("url", "null");
        tabInfo.tag = json.getString("tag");
        // Optional booleans pass the current field value as the fallback, so absent keys keep the
        // defaults declared on the fields.
        tabInfo.showTitle = json.optBoolean("showTitle", tabInfo.showTitle);
        tabInfo.allowHotPot = json.optBoolean("allowHotPot", tabInfo.allowHotPot);
        tabInfo.subscribeGameInfo = createSubscribeGameInfo(json);
        if (isSubTab) {
            //子tab使用special icon字段
            tabInfo.abNormal = json.optBoolean("supportSpecialIcon");
            tabInfo.iconNormalUrl = json.optString("specialIconLightUrl");
            tabInfo.iconPressedUrl = json.optString("specialIconLightPressedUrl");
            tabInfo.iconNormalDarkUrl = json.optString("specialIconDarkUrl");
            tabInfo.iconPressedDarkUrl = json.optString("specialIconDarkPressedUrl");
        } else {
            tabInfo.abNormal = json.optBoolean("abNormal");
            tabInfo.iconNormalUrl = json.optString("iconNormalV2");
            tabInfo.iconPressedUrl = json.optString("iconPressedV2");
            tabInfo.iconNormalDarkUrl = json.optString("iconNormalDarkV2");
            tabInfo.iconPressedDarkUrl = json.optString("iconPressedDarkV2");
            tabInfo.topTabBackground = json.optString("topTabBackground");
            // 暗色图标缺省时回退到普通图标
            if (TextUtils.isEmpty(tabInfo.iconNormalDarkUrl)) {
                tabInfo.iconNormalDarkUrl = json.optString("iconNormalV2");
            }
            if (TextUtils.isEmpty(tabInfo.iconPressedDarkUrl)) {
                tabInfo.iconPressedDarkUrl = json.optString("iconPressedV2");
            }
        }

        tabInfo.bubbleInfo = BubbleInfo.createFrom(json.optJSONObject("bubble"));
        tabInfo.fragmentHeadType = json.optInt("fragmentHeadType", FRAGMENT_HEAD_SEARCH);
        tabInfo.defaultSelected = json.optBoolean("defaultSelected", tabInfo.defaultSelected);
        tabInfo.defaultBackPage = json.optBoolean("defaultBackPage", tabInfo.defaultBackPage);
        tabInfo.needPreload = json.optBoolean("needPreloadV3", tabInfo.needPreload);
        tabInfo.needRequst = json.optBoolean("needRequst", tabInfo.needRequst);
        // Fields that start as null, such as subTabPopIcon and ballTabConfig, stay null when the
        // key is absent, because the fallback passed is that null value.
        tabInfo.subTabPopIcon = json.optString("subTabPopIcon", tabInfo.subTabPopIcon);
        tabInfo.subTabPopIconWidth = json.optInt("subTabPopIcon_width", tabInfo.subTabPopIconWidth);
        tabInfo.subTabPopIconHeight = json.optInt("subTabPopIcon_height", tabInfo.subTabPopIconHeight);
        tabInfo.ballTabConfig = json.optString("ballTabConfig", tabInfo.ballTabConfig);

        JSONArray subTab = json.optJSONArray("subTabs");
        if (subTab != null) {
            for (int i = 0; i < subTab.length(); i++) {
                TabInfo subTabInfo = fromJSON(subTab.getJSONObject(i), true);
                tabInfo.subTabs.add(subTabInfo);
            }
        }
        tabInfo.scheduleTabList.clear();
        JSONArray secondSubTab = json.optJSONArray("scheduleTabs");
        if (secondSubTab != null) {
            for (int i = 0; i < secondSubTab.length(); i++) {
                JSONObject subJsonObject = secondSubTab.getJSONObject(i);
                // ScheduleTab parses each entry leniently, so a malformed entry is kept with
                // default values rather than failing the tab; only a non-object element throws
                // here.
                ScheduleTab scheduleTab = new ScheduleTab(subJsonObject);
                tabInfo.scheduleTabList.add(scheduleTab);
            }
        }
        return tabInfo;
    }

    /**
     * A subscribe-game block is created only when the tab carries a non-empty appId; otherwise the
     * field is null.
     */
    private static SubscribeGameInfo createSubscribeGameInfo(JSONObject json) {
        String gameId = json.optString("appId", "");
        if (!TextUtils.isEmpty(gameId)) {
            return new SubscribeGameInfo(json);
        }
        return null;
    }

    /**
     * For example, with titles for en and cn and a current language of fr, the "cn" title is
     * returned; if neither key is present, the result is null.
     */
    public String getTitle() {
        String currentLang = PageConfig.getLang();
        if (titles.containsKey(currentLang)) {
            return titles.get(currentLang);
        }
        return titles.get("cn");
    }

    public String getUrl() {
        return url;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Returns the live list, so changes made by callers affect this tab.
     */
    public List<TabInfo> getSubTabs() {
        return subTabs == null ? new ArrayList<>() : subTabs;
    }

    public boolean isDefaultSelected() {
        return defaultSelected;
    }

    public boolean isDefaultBackPage() {
        return defaultBackPage;
    }

    /**
     * Returns the first sub-tab flagged defaultSelected, so flags false, true, true give 1; with
     * no flagged sub-tab, or no sub-tabs at all, it returns 0.
     */
    public int getDefaultSelectedSubTabIndex() {
        List<TabInfo> subTabs = getSubTabs();
        for (int i = 0; i < subTabs.size(); i++) {
            if (subTabs.get(i).isDefaultSelected()) {
                return i;
            }
        }
        return 0;
    }

    public Map<String, String> getTitles() {
        return titles;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Copies the entries into the existing map rather than keeping the caller's map, so later
     * changes to the argument do not reach this tab.
     */
    public void setTitles(Map<String, String> titles) {
        this.titles.clear();
        this.titles.putAll(titles);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Returns true for a tab without sub-tabs that is neither a native tag supported as a single
     * tab nor one with a real url. Because && binds tighter than ||, an unsupported "native_" tab
     * whose url is "null" is filtered, while the same tab with any real url is kept.
     */
    public boolean shouldFilterNativeSingleTab() {
        // 子tab显示,不过滤
        if (!getSubTabs().isEmpty()) {
            return false;
        }

        // 支持单tab的原生Tab / 有url的Tab, 不过滤
        boolean notFilter = isNativeTab() && Constants.NativeTabTag.isNativeSingleTabSupported(tag) || !TextUtils.isEmpty(url) && !"null".equals(url);
        return !notFilter;
    }

    /**
     * Builds a tab from only titles, tag, url and the four icon URLs; every other field keeps its
     * declared default.
     */
    public static class Builder {
        private Map<String, String> titles;
        private String tag;
        private String url;
        private String iconNormalUrl;
        private String iconNormalDarkUrl;
        private String iconPressedUrl;
        private String iconPressedDarkUrl;

        public Builder() {

        }

        public TabInfo build() {
            TabInfo tab = new TabInfo();
            // The titles map is assigned by reference, unlike setTitles, which copies, so the tab
            // shares it with the builder's caller.
            tab.titles = this.titles;
            tab.url = this.url;
            tab.tag = this.tag;
            tab.iconNormalUrl = this.iconNormalUrl;
            tab.iconNormalDarkUrl = this.iconNormalDarkUrl;
            tab.iconPressedUrl = this.iconPressedUrl;
            tab.iconPressedDarkUrl = this.iconPressedDarkUrl;
            return tab;
        }

        public Builder setNormalIconDarkUrl(String iconNormalDarkUrl) {
            this.iconNormalDarkUrl = iconNormalDarkUrl;
            return this;
        }

        public Builder setNormalIconUrl(String iconNormalUrl) {
            this.iconNormalUrl = iconNormalUrl;
            return this;
        }

        public Builder setPressedIconDarkUrl(String iconPressedDarkUrl) {
            this.iconPressedDarkUrl = iconPressedDarkUrl;
            return this;
        }

        public Builder setPressedIconUrl(String iconPressedUrl) {
            this.iconPressedUrl = iconPressedUrl;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setTitles(Map<String, String> titles) {
            this.titles = titles;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }
    }

    /**
     * Receives either a combined drawable or a failure; with the asynchronous load, either method
     * can be called more than once for one request.
     */
    public interface TabIconLoadCallback {
        void onTabIconLoaded(Drawable iconDrawable);

        void onLoadFailed(Drawable errorDrawable);
    }

    public boolean isExposed() {
        return isExposed;
    }

    public void setExposed(boolean exposed) {
        isExposed = exposed;
    }

    /**
     * One entry from a tab's scheduleTabs array: titles, icon, url, an abNormal flag and a
     * start/end time window held as longs.
     */
    public static class ScheduleTab {
        private Map<String, String> titles = CollectionUtils.newHashMap();
        private String icon = "";
        private Long startTime = 0L;
        private Long endTime = 0L;
        private String url = "";
        private boolean abNormal = false;

        /**
         * Any parsing exception is caught and logged, leaving the fields at their defaults or at
         * whatever was read before the failure; a missing title object, for example, leaves an
         * empty title map, an empty icon and url, and zero times.
         */
        public ScheduleTab(JSONObject json) {
            try {
                JSONObject titlesJson = json.getJSONObject("title");
                Iterator<String> keys = titlesJson.keys();
                while (keys.hasNext()) {
                    String next = keys.next();
                    titles.put(next, titlesJson.getString(next));
                }
                icon = json.optString("icon", "");
                startTime = json.optLong("startTime", 0L);
                endTime = json.optLong("endTime", 0L);
                url = json.optString("url", "");
                abNormal = json.optBoolean("abNormal");
            } catch (Exception e) {
                Log.e(TAG, "parse PageConfig ScheduleTab failed!  e = " + e.getMessage());
            }
        }

        public String getIcon() {
            return icon;
        }

        public Map<String, String> getTitles() {
            return titles;
        }

        public String getUrl() {
            return url;
        }

        public Long getStartTime() {
            return startTime;
        }

        public Long getEndTime() {
            return endTime;
        }

        public boolean isAbNormal() {
            return abNormal;
        }
    }

    /**
     * Missing colors fall back to #fbb32a for the button and #ffffff for the font.
     */
    public static class SubscribeGameInfo {
        public String appId = "";
        public String btnColor = "";
        public String fontColor = "";

        public SubscribeGameInfo(JSONObject json) {
            appId = json.optString("appId", "");
            btnColor = json.optString("btnColor", "#fbb32a");
            fontColor = json.optString("fontColor", "#ffffff");
        }
    }

    /**
     * For the native_market_feature tag, an empty config is reported as null; other tags return
     * the stored value unchanged, which may be an empty string or null.
     */
    public String getBallTabComponentJson() {
        if (tag.equals("native_market_feature") && TextUtils.isEmpty(ballTabConfig)) {
            return null;
        }
        return ballTabConfig;
    }
}
