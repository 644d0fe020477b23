/*
 * Shows rotating search hot words, reports each word as it comes into view, and hands the current
 * word to the search screen. setData keeps the items in mData and passes their descriptions, in
 * the same order, to the parent switcher's text list. The index from getCurrentIndex is then used
 * to pick the matching item both in onNextShow and in getArgsForSearchActivity. Each rotation
 * posts background work that sends an ad-analytics view event and a OneTrack expose event. The
 * activity context is resolved once, in the constructor, and supplies the page params for the
 * expose event.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.component.base.ICompatViewContext;
import com.xiaomi.appuniverse.common.component.base.CompatViewContextDefaults;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SearchHotItem;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.TalkBackUtil;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索热词，热词更换时需要处理一些数据
 */
public class SearchTextViewSwitcher extends TextViewSwitcher implements ICompatViewContext {

    /**
     * Resolved once at construction; its only use is supplying page params to the OneTrack expose
     * event.
     */
    private Context mActivityContext;
    /**
     * Items from the latest non-empty setData call, in the same order as the texts given to the
     * parent, so one index addresses both.
     */
    private List<SearchHotItem> mData;

    public SearchTextViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActivityContext = getActivityContext(context, 0, 2);
    }


    /**
     * Page params are merged after the fixed keys, so a page param with the same key (for example
     * "query") overwrites the fixed value.
     */
    private void trackHotWordExposeEvent(SearchHotItem hotItem) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("item_type", "query");
        params.put("show_type", "searchCarouselBar");
        params.put("query", hotItem.getKeyword());
        params.putAll(OneTrackAnalyticUtils.getPageParams(mActivityContext));
        OneTrackAnalyticUtils.Companion.trackEvent("expose", params);
    }


    /**
     * Returns an empty Bundle when there is no data, the index is out of range, or TalkBack is on.
     * Otherwise searchHint holds the keyword and extra_query_params holds a JSON string with link
     * and linkTitle added only when non-empty. Example: keyword "x" with an empty link and title
     * gives {"word":"x"}.
     */
    public Bundle getArgsForSearchActivity() {
        final Bundle args = new Bundle();
        int index = getCurrentIndex();
        if (null != mData && index >= 0 && index < mData.size() && !TalkBackUtil.INSTANCE.isTalkBackEnable()) {
            SearchHotItem searchHotItem = mData.get(index);
            args.putString("searchHint", searchHotItem.getKeyword());
            try {
                JSONObject extraParams = new JSONObject();
                extraParams.put("word", searchHotItem.getKeyword());
                if (!TextUtils.isEmpty(searchHotItem.getLink())) {
                    extraParams.put("link", searchHotItem.getLink());
                }
                if (!TextUtils.isEmpty(searchHotItem.getLinkTitle())) {
                    extraParams.put("linkTitle", searchHotItem.getLinkTitle());
                }
                args.putString("extra_query_params", extraParams.toString());
            } catch (JSONException e) {
                //do nothing
            }
        }
        return args;
    }


    @Override
    protected void onNextShow() {
        // Tracking runs off the UI thread; the range check covers null data and an index past the
        // end of the list.
        ThreadUtils.runInAsyncTask(() -> {
            int index = getCurrentIndex();
            if (null != mData && index >= 0 && index < mData.size()) {
                SearchHotItem hotItem = mData.get(index);
                AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW",
                        "searchCarouselBar",
                        AnalyticParams.commonParams()
                                .add("appId", hotItem.getAppId())
                                .add("keyword", hotItem.getKeyword())
                                .addExt("link", hotItem.getLink())
                                .addExt("linkTitle", hotItem.getLinkTitle())
                                .addExt("extra_query_params",
                                        hotItem.getExtra_query_params()));
                trackHotWordExposeEvent(hotItem);
            }
        });
    }

    public SearchTextViewSwitcher setData(final List<SearchHotItem> data) {
        // When data is empty, the previous data and text list stay as they were.
        if (!CollectionUtils.isEmpty(data)) {
            mData = data;
            // One description per item, in list order, so each text position matches the same
            // position in mData.
            List<String> textList = CollectionUtils.newArrayList();
            for (SearchHotItem item : data) {
                textList.add(item.getDescription());
            }
            super.setTextList(textList);
        }
        return this;
    }

    /**
     * Delegates to the shared default lookup, which the constructor uses to fill mActivityContext.
     */
    @Override
    public Context getActivityContext(Context context, int option, int flags) {
        return CompatViewContextDefaults.getActivityContext(this, context, option, flags);
    }
}
