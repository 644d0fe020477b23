/*
 * Supplies UnevenGrid cells for recommendations. A static table maps a recommendation's gridType
 * to a layout, where 1 is an app cell and 2 is a list cell. getView inflates that layout for a new
 * cell or reuses the given view, and binds the item's info in both cases. removeView unbinds a
 * cell so its image load is cancelled.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.RecommendGridItemData;
import com.xiaomi.appuniverse.model.RecommendationInfo;
import com.xiaomi.appuniverse.widget.UnevenGrid;

import java.util.HashMap;

public class RecommendGridItemFactory implements UnevenGrid.GridItemFactory {
    private static final int VIEW_TYPE_APP = 0;
    private static final int VIEW_TYPE_LIST = 1;
    /**
     * Only gridType keys 1 and 2 are present, so getView needs info.gridType to be one of them for
     * the lookup and unboxing to yield a layout.
     */
    private static HashMap<Integer, Integer> sGridTypeLayoutMap = new HashMap<>();
    private Context mContext;

    static {
        sGridTypeLayoutMap.put(Integer.valueOf(2), R.layout.grid_list_item);
        sGridTypeLayoutMap.put(Integer.valueOf(1), R.layout.grid_app_item);
    }

    public RecommendGridItemFactory(Context context) {
        mContext = context;
    }

    public View getView(UnevenGrid.GridItemData item, View convertView, ViewGroup parent) {
        if (item == null) {
            return null;
        }
        RecommendGridBaseItem recommendGridBaseItem;
        RecommendationInfo info = ((RecommendGridItemData) item).info;
        // A reused convertView is cast and rebound without checking which layout it came from, so
        // the grid must hand back a view of the matching type.
        if (convertView == null) {
            recommendGridBaseItem = (RecommendGridBaseItem) LayoutInflater.from(mContext).inflate(((Integer) sGridTypeLayoutMap.get(Integer.valueOf(info.gridType))).intValue(), parent, false);
        } else {
            recommendGridBaseItem = (RecommendGridBaseItem) convertView;
        }
        recommendGridBaseItem.bind(info);
        return recommendGridBaseItem;
    }

    public int getViewTypeCount() {
        // Returns 2, matching the two indices produced by getViewTypeByGridType.
        return sGridTypeLayoutMap.size();
    }

    public void removeView(View view) {
        ((RecommendGridBaseItem) view).unbind();
    }

    /**
     * For example, gridType 2 gives VIEW_TYPE_LIST (1), while 1 or any other value gives
     * VIEW_TYPE_APP (0).
     */
    public static int getViewTypeByGridType(int gridType) {
        switch (gridType) {
            case 2:
                return VIEW_TYPE_LIST;
            default:
                return VIEW_TYPE_APP;
        }
    }
}
