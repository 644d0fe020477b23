/*
 * Supplies RecommendedAppItem views to an UnevenGrid. A recycled view is reused when one is given,
 * and the view is rebound to the item's app, ref and ad indication.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.AppGridItemData;
import com.xiaomi.appuniverse.widget.UnevenGrid;

public class AppGridItemFactory implements UnevenGrid.GridItemFactory {

    private Context mContext;

    public AppGridItemFactory(Context context) {
        mContext = context;
    }

    @Override
    public View getView(UnevenGrid.GridItemData itemData, View convertView, ViewGroup parent) {
        // A null item produces no view.
        if (itemData == null) {
            return null;
        }

        AppGridItemData data = (AppGridItemData) itemData;
        // With a single view type, any recycled view is a RecommendedAppItem, so this cast holds.
        // A new view is inflated only when convertView is null; it is sized for parent but not
        // attached to it.
        RecommendedAppItem view = (RecommendedAppItem) convertView;
        if (convertView == null) {
            view = (RecommendedAppItem) LayoutInflater.from(mContext).inflate(R.layout.recommended_app_item,
                    parent, false);
        }
        view.rebind(data.appInfo, data.refInfo, data.adIndication);
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }
    
    /**
     * Unbinds the item when the grid removes it.
     */
    @Override
    public void removeView(View view) {
        ((RecommendedAppItem) view).unbind();
    }

}
