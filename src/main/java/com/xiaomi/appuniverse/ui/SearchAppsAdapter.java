/*
 * Turns a SearchResult into a flat list of typed rows for a list view and binds each row to its
 * view. setData() builds the rows in order: enhanced app cards, then the remaining apps, then
 * third-party market entries. It also rebuilds the ref strings that createRefInfo() attaches to
 * each app row. newView() inflates a layout for each row type and bindView() fills it; both choose
 * the app layout by whether a market type was given, so the two must agree. mResult and the refs
 * are state set by setData() and read during binding.
 */
package com.xiaomi.appuniverse.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.model.SearchEnhanceInfo;
import com.xiaomi.appuniverse.model.SearchThirdPartInfo;
import com.xiaomi.appuniverse.util.Coder;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.viewmodels.SearchResult;
import com.xiaomi.appuniverse.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchAppsAdapter extends ArrayAdapter<SearchAppsAdapter.Item> implements
        AbsListView.RecyclerListener {
    public static final String TAG = "SearchAppsAdapter";
    private static final int TAG_AD = 1;
    private static final int TAG_NORMAL = 0;
    /**
     * Number of bottom rows still to be inflated. setData() counts the third-party entries and
     * newView() counts down, adding padding to the last one.
     */
    private int mBottomViewCount = 0;
    protected String mRef;
    protected String mAdRef;
    protected String mSearchFrom;
    private View.OnClickListener mOnSearchMoreClickListener;
    private SearchResult mResult;
    /**
     * When non-empty, selects the third-party app row layout instead of the recommended one.
     */
    private String mMarketType;

    public SearchAppsAdapter(UIContext context, String marketType) {
        super(context);
        mMarketType = marketType;
    }

    /**
     * Ad positions use mAdRef when it is non-empty, otherwise mRef, together with the list
     * position. The app's ad digest is added as di when present, the experiment id as expid, and
     * ad=1 marks ad positions. For example, position 2 in the result's position list gets mAdRef,
     * expid and ad=1.
     */
    private RefInfo createRefInfo(int pos, AppInfo appInfo) {
        if (appInfo == null) {
            return null;
        }
        boolean indication = isIndication(pos);
        RefInfo refInfo;
        if (indication && !TextUtils.isEmpty(mAdRef)) {
            refInfo = new RefInfo(mAdRef, pos);
        } else {
            refInfo = new RefInfo(mRef, pos);
        }
        HashMap<String, String> adDigest = mResult.getAdDigest();
        if (adDigest != null && adDigest.containsKey(appInfo.appId)) {
            refInfo.addExtraParam("di", adDigest.get(appInfo.appId));
        }
        refInfo.addExtraParam("expid", mResult.getExperimental());
        if (indication) {
            refInfo.addExtraParam("ad", "1");
        }
        return refInfo;
    }

    /**
     * A position counts as an ad when the result's position list contains it.
     */
    private boolean isIndication(int position) {
        ArrayList<Integer> positionList = mResult.getPositionList();
        return (mResult != null && positionList != null) ? positionList
                .contains(position) : false;
    }

    private void setBottomPadding(View view) {
        int bottomViewPadding = AppGlobals.getContext().getResources().getDimensionPixelSize(
                R.dimen.search_more_padding);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                view.getPaddingRight(), view.getPaddingBottom() + bottomViewPadding);
    }

    // update ref info
    private void updateRef(SearchResult result) {
        // The ref prefix is the search URL with the market base URL's length cut from its front.
        String raw = Constants.SEARCH_URL.substring(Constants.MARKET_URL_BASE
                .length());
        // Both refs encode the same JSON of extra info, keyword and search source, and differ only
        // in f: 0 for normal rows, 1 for ads. The JSON is Base64-encoded and appended after an
        // underscore.
        JSONObject jo = new JSONObject();
        try {
            jo.put("e", result.getExtraInfo());
            jo.put("k", result.getKeyWord());
            jo.put("s", mSearchFrom);
            jo.put("f", 0);
            mRef = raw + "_" + Coder.encodeBase64(jo.toString());
            jo.put("f", 1);
            mAdRef = raw + "_" + Coder.encodeBase64(jo.toString());
        } catch (JSONException e) {
            // On failure the error is logged, and any ref not yet assigned keeps its previous
            // value.
            Log.e(TAG, "update ref failed : " + e.toString());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal serves as the view type, so it stays within 0..getViewTypeCount()-1 and
        // recycled views go back only to rows of the same kind.
        return mData.get(position).mType.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return Item.ItemType.values().length;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only plain app rows are enabled for list selection.
        return mData.get(position).mType == Item.ItemType.ITEM_NORMAL;
    }

    // set search result list data
    public void setData(SearchResult result) {
        // A null result clears the list but keeps mResult and the refs from the previous search.
        if (null == result) {
            super.updateData(null);
            return;
        }
        mResult = result;
        updateRef(result);
        // Reset here because newView() counts it down for this list.
        mBottomViewCount = 0;
        ArrayList<SearchAppsAdapter.Item> list = new ArrayList<SearchAppsAdapter.Item>();
        ArrayList<AppInfo> appList = result.getAppList();
        if (null != appList && !appList.isEmpty()) {
            List<String> uncertainEnhanceList = new ArrayList<String>();
            // An enhanced card is added only when its AppInfo is known and is not a system app.
            // Its id is remembered so the same app is not listed again as a plain row.
            ArrayList<SearchEnhanceInfo> uncertainEnhance = result.getSearchEnhanceInfoList();
            if (uncertainEnhance != null) {
                for (SearchEnhanceInfo info : uncertainEnhance) {
                    String appId = info.getAppId();
                    AppInfo appInfo;
                    appInfo = AppInfo.get(appId);
                    if (appInfo != null && !appInfo.isSystemAppInfo()) {
                        list.add(new ItemSearchEnhance(info));
                        uncertainEnhanceList.add(appId);
                    }
                }
            }
            // Plain rows keep the result's order and skip apps already shown as enhanced cards.
            // For example, apps A, B, C with an enhanced card for B give the rows B (enhanced), A,
            // C.
            for (AppInfo app : appList) {
                if (uncertainEnhanceList.contains(app.appId)) {
                    continue;
                }
                list.add(new ItemNormal(app));
            }
        }
        ArrayList<SearchThirdPartInfo> thirdPartList = result
                .getSupportMarketList();
        // Third-party entries are appended even when the app list is empty, and each one counts as
        // a bottom row.
        if (thirdPartList != null) {
            for (SearchThirdPartInfo info : thirdPartList) {
                list.add(new ItemSearchThirdPart(info));
                mBottomViewCount++;
            }
        }
        updateData(list);
    }

    public void setRef(String ref) {
        mRef = ref;
    }

    public void setSearchFrom(String searchFrom) {
        mSearchFrom = searchFrom;
    }

    public void setSearchMoreClickListener(View.OnClickListener clickListener) {
        mOnSearchMoreClickListener = clickListener;
    }

    @Override
    public void bindView(View view, int pos, SearchAppsAdapter.Item item) {
        // Each view is cast to the class that newView() inflated for the same row type.
        switch (item.mType) {
            case ITEM_NORMAL: {
                ItemNormal itemapp = (ItemNormal) item;
                AppInfo appInfo = itemapp.mAppInfo;
                RefInfo ref = createRefInfo(pos, appInfo);
                // Third-party rows get no ad flag; recommended rows show the indicator at ad
                // positions.
                if (!TextUtils.isEmpty(mMarketType)) {
                    ThirdPartySearchAppItem third = (ThirdPartySearchAppItem) view;
                    third.rebind(appInfo, ref);
                } else {
                    RecommendedAppItem item1 = (RecommendedAppItem) view;
                    item1.rebind(appInfo, ref, isIndication(pos));
                }
                break;
            }
            case ITEM_SEARCH_THIRD_PART_MARKET: {
                ItemSearchThirdPart itemSearchThirdPart = (ItemSearchThirdPart) item;
                SearchThirdPartItem thirdPartItem = (SearchThirdPartItem) view;
                thirdPartItem.bind(itemSearchThirdPart.mSearchThirdPartInfo);
                break;
            }
            case ITEM_SEARCH_MORE: {
                // The more row only needs the listener passed to setSearchMoreClickListener().
                view.setOnClickListener(mOnSearchMoreClickListener);
                break;
            }
            case ITEM_SEARCH_ENHANCE: {
                ItemSearchEnhance itemEnhance = (ItemSearchEnhance) item;
                SearchEnhanceItem enhanceItem = (SearchEnhanceItem)view;
                SearchEnhanceInfo info = itemEnhance.mSearchEnhanceInfo;
                // The ref is built from the cached AppInfo for the card's app id, so a missing
                // AppInfo gives a null ref.
                enhanceItem.rebind(info,
                        createRefInfo(pos, AppInfo.get(info.getAppId())),
                        isIndication(pos));
                break;
            }
        }
    }

    @Override
    public View newView(SearchAppsAdapter.Item item, ViewGroup parent) {
        switch (item.mType) {
            case ITEM_NORMAL:
                if (!TextUtils.isEmpty(mMarketType)) {
                    return (CommonAppItem) mInflater.inflate(R.layout.third_part_app_item, parent, false);
                } else {
                    return (CommonAppItem) mInflater.inflate(R.layout.recommended_app_item, parent, false);
                }
            case ITEM_SEARCH_THIRD_PART_MARKET:
                SearchThirdPartItem thirdPartItem = (SearchThirdPartItem) mInflater.inflate(R.layout.search_third_part_item, parent, false);
                // The view that brings the count to zero is the last bottom row and gets extra
                // bottom padding. With two third-party entries the count goes 2 to 1 to 0, and
                // only the second is padded.
                if (--mBottomViewCount == 0) {
                    setBottomPadding(thirdPartItem);
                }
                return thirdPartItem;
            case ITEM_SEARCH_MORE:
                View searchItem = mInflater.inflate(R.layout.search_more_item, parent, false);
                if (--mBottomViewCount == 0) {
                    setBottomPadding(searchItem);
                }
                return searchItem;
            case ITEM_SEARCH_ENHANCE:
                SearchEnhanceItem enhanceItem = (SearchEnhanceItem) mInflater.inflate(
                        R.layout.search_enhance_item, parent, false);
                SearchEnhanceInfo info = ((ItemSearchEnhance) item).mSearchEnhanceInfo;
                // Enhanced cards get their info bound when created; bindView() later calls
                // rebind() for the full content.
                enhanceItem.bind(info);
                return enhanceItem;
        }
        return null;
    }

    /**
     * Base row type. Each subclass sets a fixed ItemType and holds the model that its row
     * displays.
     */
    protected static class Item {
        public enum ItemType {
            ITEM_NORMAL, ITEM_SEARCH_THIRD_PART_MARKET, ITEM_SEARCH_MORE, ITEM_SEARCH_ENHANCE
        }

        public ItemType mType;

        public Item(ItemType type) {
            mType = type;
        }
    }

    protected static class ItemNormal extends Item {
        public AppInfo mAppInfo;

        public ItemNormal(AppInfo appInfo) {
            super(ItemType.ITEM_NORMAL);
            mAppInfo = appInfo;
        }
    }

    protected static class ItemSearchEnhance extends Item {
        public SearchEnhanceInfo mSearchEnhanceInfo;

        public ItemSearchEnhance(SearchEnhanceInfo searchEnhanceInfo) {
            super(ItemType.ITEM_SEARCH_ENHANCE);
            mSearchEnhanceInfo = searchEnhanceInfo;
        }
    }

    protected static class ItemSearchMore extends Item {
        public ItemSearchMore() {
            super(ItemType.ITEM_SEARCH_MORE);
        }
    }

    protected static class ItemSearchThirdPart extends Item {
        public SearchThirdPartInfo mSearchThirdPartInfo;

        public ItemSearchThirdPart(SearchThirdPartInfo searchThirdPartInfo) {
            super(ItemType.ITEM_SEARCH_THIRD_PART_MARKET);
            mSearchThirdPartInfo = searchThirdPartInfo;
        }
    }
}
