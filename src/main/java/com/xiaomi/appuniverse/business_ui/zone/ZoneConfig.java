/*
 * Page config parsed from a zone's JSON. Most fields missing from the JSON fall back to the global
 * PageConfig.get() values, while tabs and zoneKey are required and throw JSONException when
 * absent. CommonZoneActivity uses it to push title, icon, bar styles and animations into the
 * launch intent, to append extra parameters to tab URLs, and to pick a fragment for each bottom
 * tab. The fields are volatile, so other threads see their latest writes.
 */
package com.xiaomi.appuniverse.business_ui.zone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.data.OverlayedJSONObject;
import com.xiaomi.appuniverse.model.BubbleInfo;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.model.TabInfo;
import com.xiaomi.appuniverse.ui.IPageFragment;
import com.xiaomi.appuniverse.ui.ITabActivity;
import com.xiaomi.appuniverse.ui.PagerTabsInfo;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ZoneConfig extends PageConfig {
    private static final String TAG = "ZoneConfig";

    /**
     * Read from the JSON key type, and -1 when absent; values 0 to 4 select an animation pair in
     * addExtraZoneParamsToIntent.
     */
    public volatile int animType;
    public volatile String title;
    public volatile String zoneKey;
    public volatile String actionBarStyle;
    public volatile String statusBarStyle;
    public volatile String navigationBarStyle;

    public ZoneConfig(String jsonStr) throws JSONException {
        JSONObject json = new OverlayedJSONObject(jsonStr);
        originJson = jsonStr;
        // Keys missing from the JSON take the global config's value as the default.
        versionCode = json.optLong("versionCode", get().versionCode);
        searchUrl = json.optString("searchGuide",get().searchUrl);
        h5BaseSearchResult = json.optBoolean("searchResultH5", get().h5BaseSearchResult);
        // detailUrlV2 is preferred over detailUrl, and the global detailUrl is used when both are
        // missing or empty. For example, {"detailUrl":"a"} gives "a".
        detailUrl = json.optString("detailUrlV2", json.optString("detailUrl"));
        detailUrl = !TextUtils.isEmpty(detailUrl) ? detailUrl : get().detailUrl;
        tabs = TabInfo.fromJSON(json.getJSONArray("tabs"));
        // Both flags are copied from the global config and are never read from the JSON.
        isNewStyleLoadingSupported = get().isNewStyleLoadingSupported;
        isFirstRecommendSupported = get().isFirstRecommendSupported;
        searchBubbleInfo = BubbleInfo.createFrom(json.optJSONObject("searchBubble"));
        voiceSearchBubbleInfo = BubbleInfo.createFrom(json.optJSONObject("voiceSearchBubble"));
        // When the key is absent, the default is the field's current value from the base class.
        showSearchSpeechIcon = json.optBoolean("showSearchSpeechIcon", showSearchSpeechIcon);
        title = json.optString("title");
        zoneKey = json.getString("zoneKey");
        iconUrl = json.optString("pageIcon");
        iconName = json.optString("icon");
        animType = json.optInt("type", -1);
        // optString returns an empty string for an absent key, so these style values may be empty.
        actionBarStyle = json.optString("actionBarStyle");
        statusBarStyle = json.optString("statusBarStyle");
        navigationBarStyle = json.optString("navigationBarStyle");
    }

    public void addExtraZoneParamsToIntent(Intent intent) {
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("title", title);
        }
        // An icon_id already in the intent with a value above 0 is kept. Otherwise iconName is
        // resolved as a drawable in this package, and a result of 0 means not found, so nothing is
        // added.
        int drawableResId = ExtraParser.getIntFromIntent(intent, "icon_id", -1);
        if (drawableResId <= 0) {
            if (!TextUtils.isEmpty(iconName)) {
                drawableResId = AppGlobals.getResources().getIdentifier(iconName, "drawable", AppGlobals.getPkgName());
                if (drawableResId > 0) {
                    intent.putExtra("icon_id", drawableResId);
                }
            }
        }
        // These are put even when empty, so they overwrite any existing extras with the same keys.
        intent.putExtra("statusBarStyle", statusBarStyle);
        intent.putExtra("navigationBarStyle", navigationBarStyle);
        intent.putExtra("actionBarStyle", actionBarStyle);

        int enterAnim=-1;
        int exitAnim=-1;
        // Any value outside 0 to 4, including the default -1, leaves both at -1, so no animation
        // extra is added. Type 4, for example, gives stay on enter and dialog_scale_down on exit.
        switch (animType) {
            case 0: {
                enterAnim=R.anim.empty;
                exitAnim=R.anim.empty;
                break;
            }
            case 1: {
                enterAnim=R.anim.fade_in;
                exitAnim=R.anim.push_down_out;
                break;
            }
            case 2: {
                enterAnim=R.anim.appear;
                exitAnim=R.anim.disappear;
                break;
            }
            case 3: {
                enterAnim=R.anim.activity_close_enter;
                exitAnim=R.anim.activity_close_exit;
                break;
            }
            case 4: {
                enterAnim=R.anim.stay;
                exitAnim=R.anim.dialog_scale_down;
                break;
            }
        }
        //-1表示不执行动画
        if(enterAnim!=-1){
            intent.putExtra("post_enter_anim", enterAnim);
        }
        if(exitAnim!=-1){
            intent.putExtra("post_exit_anim", exitAnim);
        }
    }

    protected boolean isDefaultShowSpeechIcon() {
        return false;
    }

    public Bitmap getPageIcon(IPageFragment.PageIconLoadCallback callback) {
        // Uses ZoneManager's default icon id for this zone key.
        return getPageIcon(callback, ZoneManager.getManager().getDefaultZoneIconId(zoneKey));
    }

    public void addExtraZoneParamsToUrl(HashMap<String, ?> extraZoneParams) {
        for (TabInfo tabInfo : tabs) {
            tabInfo.removeExtraZoneParamsFromUrl(extraZoneParams);
            tabInfo.addExtraZoneParamsToUrl(extraZoneParams);
        }
    }

    public ITabActivity.FragmentInfo getFragmentInfo(int containerId, int tabIndex, int zoneIndex, Bundle argsInput) {
        // The tab is picked by containerId, while the normalized tabIndex only goes into the built
        // args.
        tabIndex = toValidTabIndex(tabIndex);

        TabInfo tabInfo = tabs.get(containerId);
        // A tab without a URL yields null, so no fragment is created for it.
        if (TextUtils.isEmpty(tabInfo.getUrl())) {
            return null;
        }

        Bundle args = buildArgs(tabInfo, containerId, tabIndex, argsInput);
        Class fragmentClz;
        // A tab without sub-tabs gets a single search fragment; a tab with sub-tabs gets a pager
        // fragment, with tabConfig built from the tab.
        if (tabInfo.getSubTabs().isEmpty()) {
            fragmentClz = ZoneBottomTabFragmentWithSearch.class;
        } else {
            args.putParcelable("tabConfig", PagerTabsInfo.fromTabInfo(tabInfo));
            fragmentClz = ZonePagerWebFragment.class;
        }

        ITabActivity.FragmentInfo fragmentInfo = new ITabActivity.FragmentInfo(fragmentClz, args, false);
        fragmentInfo.isMineFragment = false;

        return fragmentInfo;
    }
}
