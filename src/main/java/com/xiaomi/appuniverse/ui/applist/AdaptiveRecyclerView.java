/*
 * Shows a list item as a four-column grid holding at most four apps. onBindItem casts the model to
 * an AppListItem, installs a grid layout manager, trims the item's app list and hands it to a new
 * CommonAdapter.
 */
package com.xiaomi.appuniverse.ui.applist;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xiaomi.appuniverse.ui.recyclerview.CommonAdapter;
import com.xiaomi.appuniverse.ui.recyclerview.IItemModel;
import com.xiaomi.appuniverse.ui.recyclerview.IItemView;

import java.util.List;

public class AdaptiveRecyclerView extends RecyclerView implements IItemView {

    private static final int HORIZONTAL_APP_COUNT = 4;

    public AdaptiveRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindItem(IItemModel model, int position) {
        ModelWrapper.AppListItem startNowModel = (ModelWrapper.AppListItem) model;

        // A new layout manager and adapter are created on every bind, so no grid state carries
        // over when the view is recycled.
        setLayoutManager(new GridLayoutManager(getContext(), HORIZONTAL_APP_COUNT));

        // The model's data is replaced by a four-entry subList view, so the model keeps the
        // trimmed list afterwards. For example, 7 apps become the first 4.
        if (((List) startNowModel.data).size() > HORIZONTAL_APP_COUNT) {
            startNowModel.data = ((List) startNowModel.data).subList(0, HORIZONTAL_APP_COUNT);
        }

        CommonAdapter adapter = new CommonAdapter(getContext(), (List) startNowModel.data);

        setAdapter(adapter);
    }
}
