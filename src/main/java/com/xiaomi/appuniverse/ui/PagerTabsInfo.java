/*
 * Holds the configuration of a tabbed pager: per-tab lists of URLs, localized title maps and tags,
 * plus colors, spacing and per-tab icon URLs. It can be filled by Gson from JSON (fromJSON), from
 * a parent TabInfo's sub-tabs (fromTabInfo), by appending native tabs (fromNativeTabs) or through
 * Builder, and it is passed between components as a Parcelable. Callers address tabs by index, so
 * urls, titles and tags must keep the same length and order; findTagIndex and getTag convert
 * between a tag and an index. The color and spacing getters convert the stored strings and dp
 * values on each call and fall back to themed resources.
 */
package com.xiaomi.appuniverse.ui;

import android.content.res.ColorStateList;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.NativeTabInfo;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.model.TabInfo;
import com.xiaomi.appuniverse.util.ColorUtils;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.JSONParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UrlCheckUtilsKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PagerTabsInfo implements Parcelable {

    private static final String TAG = "PagerTabsInfo";
    public static final String PAGE_TAG = "pageTag";

    @SerializedName("tabColor")
    private String tabColor;

    @SerializedName("indicatorColor")
    private String indicatorColor;

    @SerializedName("tabSpacing")
    private int tabSpacing;

    @SerializedName("minTabSpacing")
    private int minTabSpacing;

    @SerializedName("maxTabSpacing")
    private int maxTabSpacing;

    /**
     * Per-tab lists: entry i of urls, titles and tags describes the same tab, and every
     * index-based getter relies on that alignment.
     */
    @SerializedName("tabUrls")
    private List<String> urls = new ArrayList<>();

    /**
     * Expected to hold exactly two color strings, the selected color first and the default color
     * second; see getTitleColor.
     */
    @SerializedName("titleColor")
    private List<String> titleColors;

    /**
     * Each map goes from a language code to the tab title in that language; getTitle looks up the
     * lowercased current language and falls back to the "cn" key.
     */
    @SerializedName("tabTitles")
    private List<Map<String, String>> titles = new ArrayList<>();

    @SerializedName("configUrl")
    private String configUrl;

    @SerializedName("defaultSelectedTag")
    private String defaultSelectedTag;

    @SerializedName("tags")
    private List<String> tags = new ArrayList<>();


    /**
     * Filled only by fromTabInfo, with one flag per kept sub-tab in tag order; the four icon maps
     * below get entries, keyed by tag, only for tabs whose flag is true.
     */
    private List<Boolean> abNormals = new ArrayList<>();

    private Map<String, String> iconNormalUrls = new HashMap<>();
    private Map<String, String> iconPressedUrls = new HashMap<>();
    private Map<String, String> iconNormalDarkUrls = new HashMap<>();
    private Map<String, String> iconPressedDarkUrls = new HashMap<>();

    /**
     * Sub-tab models keyed by tag, filled only by fromTabInfo; if two sub-tabs share a tag, the
     * later one replaces the earlier one here while the lists keep both entries.
     */
    private Map<String, TabInfo> tabInfos = new HashMap<>();

    public static PagerTabsInfo fromJSON(String json) {
        return JSONParser.get().fromJSON(json, PagerTabsInfo.class);
    }

    public static PagerTabsInfo fromTabInfo(TabInfo tabInfo) {
        PagerTabsInfo info = new PagerTabsInfo();

        // Filtered sub-tabs are skipped before anything is appended, so all the lists stay
        // index-aligned with the kept tabs only.
        for (TabInfo subTab : tabInfo.getSubTabs()) {
            String tag = subTab.getTag();
            if (subTab.shouldFilterNativeSingleTab()) {
                Log.i(TAG, "fromTabInfo InValid Tag = " + subTab.getTag());
                continue;
            }
            // A null URL is stored as "" rather than skipped, which keeps urls the same length as
            // titles and tags.
            info.urls.add(subTab.getUrl() == null ? "" : subTab.getUrl());
            info.titles.add(subTab.getTitles());
            info.tags.add(tag);

            // If several sub-tabs are marked default, the last one in the list wins; if none is,
            // defaultSelectedTag stays null.
            if (subTab.isDefaultSelected()) {
                info.defaultSelectedTag = tag;
            }

            info.tabInfos.put(subTab.getTag(), subTab);
            info.abNormals.add(subTab.abNormal);
            if (subTab.abNormal) {
                info.iconNormalUrls.put(subTab.getTag(), subTab.iconNormalUrl);
                info.iconPressedUrls.put(subTab.getTag(), subTab.iconPressedUrl);
                info.iconNormalDarkUrls.put(subTab.getTag(), subTab.iconNormalDarkUrl);
                info.iconPressedDarkUrls.put(subTab.getTag(), subTab.iconPressedDarkUrl);
            }

        }

        // configUrl comes from the parent tab, not from any sub-tab.
        info.configUrl = tabInfo.getUrl();
        return info;
    }

    /**
     * Linear search that returns the first position whose tag matches by TextUtils.equals, or -1
     * when none does; for example, tags [home, rank] and "rank" give 1.
     */
    public int findTagIndex(String tag) {
        for (int i = 0; i < tags.size(); i++) {
            if (TextUtils.equals(tag, tags.get(i))) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Appends to this instance instead of starting fresh, so calling it on a filled object adds
     * tabs after the existing ones; a null list changes nothing. Each title map has a single entry
     * under PageConfig.getLang(). abNormals, the icon maps and tabInfos are not touched here.
     */
    public PagerTabsInfo fromNativeTabs(List<NativeTabInfo> nativeTabs) {
        String currentLanguage = PageConfig.getLang();
        if (nativeTabs != null) {
            for (NativeTabInfo nativeTab : nativeTabs) {
                urls.add(nativeTab.getUrl());

                Map<String, String> titleMap = new HashMap<>();
                titleMap.put(currentLanguage, nativeTab.getTitle());
                titles.add(titleMap);

                tags.add(nativeTab.getTag());
            }
        }

        return this;
    }

    public List<Boolean> getAbNormals() {
        return abNormals;
    }

    /**
     * Never returns null: a missing configUrl becomes "".
     */
    public String getConfigUrl() {
        return configUrl == null ? "" : configUrl;
    }

    public String getDefaultSelectedTag() {
        return defaultSelectedTag;
    }

    public Map<String, String> getIconNormalDarkUrls() {
        return iconNormalDarkUrls;
    }

    public Map<String, String> getIconNormalUrls() {
        return iconNormalUrls;
    }

    public Map<String, String> getIconPressedDarkUrls() {
        return iconPressedDarkUrls;
    }

    public Map<String, String> getIconPressedUrls() {
        return iconPressedUrls;
    }

    /**
     * Parses indicatorColor when it is non-empty. An empty value or a failed parse leads to the
     * light or dark pager_indicator_color resource chosen by DarkUtils.adaptDarkRes. A parse
     * failure is first passed to ExceptionUtils.throwExceptionIfDebug, so the fallback is reached
     * only if that call returns.
     */
    public int getIndicatorColor() {
        try {
            if (!TextUtils.isEmpty(indicatorColor)) {
                return ColorUtils.stringToColorInt(indicatorColor);
            }
        } catch (Exception e) {
            ExceptionUtils.throwExceptionIfDebug(e);
        }

        return AppGlobals.getResources().getColor(DarkUtils
                .adaptDarkRes(R.color.pager_indicator_color, R.color.pager_indicator_color_dark));
    }

    /**
     * The spacing fields hold dp values as read from JSON; each spacing getter converts them to
     * pixels on every call.
     */
    public int getMaxTabSpacing() {
        return ResourceUtils.dp2px(maxTabSpacing);
    }

    public int getMinTabSpacing() {
        return ResourceUtils.dp2px(minTabSpacing);
    }

    /**
     * Unlike getIndicatorColor, only NumberFormatException is caught here, and the fallback is
     * DarkUtils' adapted background color rather than a color resource.
     */
    public int getTabColor() {
        try {
            if (!TextUtils.isEmpty(tabColor)) {
                return ColorUtils.stringToColorInt(tabColor);
            }
        } catch (NumberFormatException e) {
            // malformed color falls back to the default background
        }

        return DarkUtils.getBackgroundColorAdaptDark();
    }

    public Map<String, TabInfo> getTabInfo() {
        return tabInfos;
    }

    public int getTabSpacing() {
        return ResourceUtils.dp2px(tabSpacing);
    }

    /**
     * An out-of-range index, such as -1 or tags.size(), returns "" instead of throwing.
     */
    public String getTag(int index) {
        if (index >= 0 && index < tags.size()) {
            return tags.get(index);
        }
        return "";
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * Unlike getTag, the index is not checked, so it must be valid. The key is the lowercased
     * PageConfig.getLang(), or "cn" when that is empty. If the map lacks that key, the "cn" entry
     * is returned, which is null when "cn" is absent too. Example: language "EN" looks up "en",
     * and a map holding only "cn" yields the cn title.
     */
    public String getTitle(int index) {
        Map<String, String> titleMap = titles.get(index);
        String currentLanguage = PageConfig.getLang();
        String key = "cn";
        if (!TextUtils.isEmpty(currentLanguage)) {
            key = currentLanguage.toLowerCase();
        }
        if (titleMap.containsKey(key)) {
            return titleMap.get(key);
        }else {
            return titleMap.get("cn");
        }
    }

    /**
     * Uses titleColors only when it has exactly two entries. ColorStateList matches specs in
     * order, so the selected state must come first and the empty state set, which matches any
     * state, last: entry 0 colors a selected tab and entry 1 every other tab. Any other size, or a
     * malformed color, falls back to the themed pager_tab_title_color resource.
     */
    public ColorStateList getTitleColor() {
        if (titleColors != null && titleColors.size() == 2) {
            try {
                int[][] stateSet = new int[][]{{android.R.attr.state_selected},
                        {}};
                int[] color = new int[]{ColorUtils.stringToColorInt(titleColors.get(0)),
                        ColorUtils.stringToColorInt(titleColors.get(1))};
                return new ColorStateList(stateSet, color);
            } catch (NumberFormatException e) {
                // malformed colors fall back to the default title colors
            }
        }

        return AppGlobals.getResources().getColorStateList(
                DarkUtils.adaptDarkRes(R.color.pager_tab_title_color,
                        R.color.pager_tab_title_color_dark));
    }

    public List<Map<String, String>> getTitles() {
        return titles;
    }

    /**
     * The index must be valid. A URL for which UrlCheckUtilsKt.isJsInterfaceAllowed returns false
     * is reported as "", while getUrls still exposes the raw value.
     */
    public String getUrl(int index) {
        String url = urls.get(index);
        return !UrlCheckUtilsKt.isJsInterfaceAllowed(url) ? "" : url;
    }

    public List<String> getUrls() {
        return urls;
    }

    /**
     * Validity is measured against tags, while tabCount counts urls; the two agree only while the
     * lists stay aligned.
     */
    public boolean isIndexValid(int index) {
        return index >= 0 && index < tags.size();
    }

    public void setAbNormals(List<Boolean> abNormals) {
        this.abNormals = abNormals;
    }

    public void setDefaultSelectedTag(String defaultSelectedTag) {
        this.defaultSelectedTag = defaultSelectedTag;
    }

    public void setIconNormalUrls(Map<String, String> iconNormalUrls) {
        this.iconNormalUrls = iconNormalUrls;
    }

    public void setIconPressedUrls(Map<String, String> iconPressedUrls) {
        this.iconPressedUrls = iconPressedUrls;
    }

    public int tabCount() {
        return urls.size();
    }

    /**
     * Clamps any invalid index to 0; for example, 5 with three tags gives 0. It returns 0 even
     * when there are no tabs.
     */
    public int toValidIndex(int index) {
        if (!isIndexValid(index)) {
            return 0;
        }
        return index;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tabColor);
        dest.writeString(this.indicatorColor);
        dest.writeInt(this.tabSpacing);
        dest.writeInt(this.minTabSpacing);
        dest.writeInt(this.maxTabSpacing);
        dest.writeStringList(this.urls);
        dest.writeStringList(this.titleColors);
        dest.writeList(this.titles);
        dest.writeString(this.configUrl);
        dest.writeString(this.defaultSelectedTag);
        dest.writeStringList(this.tags);

        dest.writeList(this.abNormals);
        dest.writeMap(this.iconNormalUrls);
        dest.writeMap(this.iconPressedUrls);
        dest.writeMap(this.iconNormalDarkUrls);
        dest.writeMap(this.iconPressedDarkUrls);
    }

    public PagerTabsInfo() {
    }

    protected PagerTabsInfo(Parcel in) {
        this.tabColor = in.readString();
        this.indicatorColor = in.readString();
        this.tabSpacing = in.readInt();
        this.minTabSpacing = in.readInt();
        this.maxTabSpacing = in.readInt();
        this.urls = in.createStringArrayList();
        this.titleColors = in.createStringArrayList();
        this.titles = in.readArrayList(PagerTabsInfo.class.getClassLoader());
        this.configUrl = in.readString();
        this.defaultSelectedTag = in.readString();
        this.tags = in.createStringArrayList();

        // abNormals already holds an empty list from its field initializer, which runs before this
        // body, so readList fills that list in place rather than assigning a new one.
        in.readList(this.abNormals, Boolean.class.getClassLoader());
        this.iconNormalUrls = in.readHashMap(HashMap.class.getClassLoader());
        this.iconPressedUrls = in.readHashMap(HashMap.class.getClassLoader());
        this.iconNormalDarkUrls = in.readHashMap(HashMap.class.getClassLoader());
        this.iconPressedDarkUrls = in.readHashMap(HashMap.class.getClassLoader());

    }

    public static final Parcelable.Creator<PagerTabsInfo> CREATOR =
            new Parcelable.Creator<PagerTabsInfo>() {
                @Override
                public PagerTabsInfo createFromParcel(Parcel source) {
                    return new PagerTabsInfo(source);
                }

                @Override
                public PagerTabsInfo[] newArray(int size) {
                    return new PagerTabsInfo[size];
                }
            };

    public static class Builder {

        private List<Map<String, String>> titles;
        private List<String> urls;
        private List<String> tags;

        /**
         * Sets only titles, urls and tags. A setter that was never called leaves its field null,
         * and the given lists are stored by reference, so later changes to them show up in the
         * built object. All other fields keep their defaults.
         */
        public PagerTabsInfo build() {
            final PagerTabsInfo info = new PagerTabsInfo();
            info.titles = titles;
            info.urls = urls;
            info.tags = tags;
            return info;
        }

        public Builder setTags(List<String> tags) {
            this.tags = tags;
            return this;
        }

        public Builder setTitles(List<Map<String, String>> titles) {
            this.titles = titles;
            return this;
        }

        public Builder setUrls(List<String> urls) {
            this.urls = urls;
            return this;
        }
    }
}
