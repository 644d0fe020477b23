/*
 * Adapter that inflates rank_app_item rows and binds each app item together with its rank.
 */
package com.xiaomi.appuniverse.ui;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.RefInfo;

public class RankAppsAdapter extends CommonAppsAdapter {
    public static final String TAG = "RankAppsAdapter";

    public RankAppsAdapter(UIContext uiContext) {
        super(uiContext);
    }

    @Override public View newView(final GroupAppsAdapter.Item item, ViewGroup parent) {
        return mInflater.inflate(R.layout.rank_app_item, parent, false);
    }

    @Override public void bindView(View view, int position, GroupAppsAdapter.Item item) {
        // Positions are 0-based, so the rank passed on is position + 1 and the first row shows
        // rank 1. The view must be a RankAppItem and the item an AppItem, or the casts throw
        // ClassCastException.
        RefInfo ref = new RefInfo(mRef, position);
        ((RankAppItem)view).rebind(((GroupAppsAdapter.AppItem)item).mAppInfo, ref, position + 1);
    }
}
