/*
 * Shows a title above a horizontally scrolling list of recommended apps. The first inflateData
 * call sets up the layout manager and spacing, and every call then installs a new adapter built
 * from the given apps, the UI context and the tracking strings.
 */
package com.xiaomi.appuniverse.ui.minicard.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.ui.minicard.data.SuperMiniCardRecApps;
import com.xiaomi.appuniverse.ui.minicard.widget.DetailMiniCardHorizontalViewAdapter;
import com.xiaomi.appuniverse.ui.minicard.widget.SpaceItemDecoration;

import java.util.List;

public class HorizontalAdViewHolder extends DetailMiniCardViewHolder<SuperMiniCardRecApps> {

    private final View mView;
    private TextView mTitle;
    private RecyclerView mRecyclerView;
    private DetailMiniCardHorizontalViewAdapter mAdapter;
    private boolean isInited;

    public HorizontalAdViewHolder(View itemView, UIContext context) {
        super(context);
        mView = itemView;
        mTitle = itemView.findViewById(R.id.tv_title);
        mRecyclerView = itemView.findViewById(R.id.rv_apps);
    }

    @Override
    public void inflateData(String title, String refPage, String source, List<SuperMiniCardRecApps> superMiniCardRecApps) {
        mTitle.setText(title);

        // RecyclerView stacks each added item decoration, so without this guard every later call
        // would add another spacer and widen the gaps.
        if (!isInited) {
            isInited = true;
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            mRecyclerView.addItemDecoration(new SpaceItemDecoration(mView.getContext().getResources().getDimensionPixelSize(R.dimen.list_item_side_padding)));
        }

        // A fresh adapter replaces the old one each call rather than updating it.
        mAdapter = new DetailMiniCardHorizontalViewAdapter(superMiniCardRecApps, context, refPage, source);
        mRecyclerView.setAdapter(mAdapter);
    }
}
