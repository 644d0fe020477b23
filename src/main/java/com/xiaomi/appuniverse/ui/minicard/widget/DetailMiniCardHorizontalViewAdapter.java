/*
 * Feeds a horizontal RecyclerView of recommended-app mini cards by binding each list entry into a
 * view holder along with an analytics node cached per position. On the first bind of a position, a
 * node is obtained and stored in a SparseArray keyed by adapter position. Later binds of that
 * position reuse it, so the holder always gets the same ref info for that position. The node's
 * sealed flag means each position reports exposure once for the life of this adapter, however
 * often it is recycled and rebound.
 */
package com.xiaomi.appuniverse.ui.minicard.widget;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.ui.minicard.analytics.MiniCardAnalyticsNode;
import com.xiaomi.appuniverse.ui.minicard.data.MiniCardAdType;
import com.xiaomi.appuniverse.ui.minicard.data.SuperMiniCardRecApps;
import com.xiaomi.appuniverse.ui.minicard.viewholder.DetailMiniCardHorizontalViewHolder;

import java.util.List;

/**
 * 微卡横滑Adapter
 */

public class DetailMiniCardHorizontalViewAdapter extends RecyclerView.Adapter<DetailMiniCardHorizontalViewHolder> {
    private UIContext mContext;
    private final List<SuperMiniCardRecApps> mRecAppDetails;
    private final SparseArray<MiniCardAnalyticsNode> mNodes;
    private final String mPageRef;
    private final String mSourcePackage;

    public DetailMiniCardHorizontalViewAdapter(List<SuperMiniCardRecApps> details,
                                               UIContext context, String pageRef,
                                               String sourcePackage) {
        mContext = context;
        mRecAppDetails = details;
        // Nodes are keyed by adapter position rather than by item, so a cached node stays with its
        // position for as long as this adapter lives.
        mNodes = new SparseArray<>(details.size());
        mPageRef = pageRef;
        mSourcePackage = sourcePackage;
    }

    @Override
    public int getItemCount() {
        return mRecAppDetails.size();
    }

    @Override
    public void onBindViewHolder(DetailMiniCardHorizontalViewHolder holder, int position) {
        SuperMiniCardRecApps data = mRecAppDetails.get(position);

        MiniCardAnalyticsNode node = mNodes.get(position);
        if (node == null) {
            node = MiniCardAnalyticsNode.obtain(data, mContext, mPageRef, mSourcePackage,
                    MiniCardAdType.HORIZONTAL.getRef(),
                    MiniCardAdType.HORIZONTAL.getType(),
                    MiniCardAdType.HORIZONTAL.getPos(),
                    position);
            mNodes.put(position, node);
        }

        holder.inflateData(data, node.getRefInfo());
        // The node is sealed before tracking, so scrolling back to a position that was already
        // shown does not report a second exposure.
        if (!node.isSealed()) {
            node.setSealed(true);
            node.getRecAppInfo().trackExposure();
        }
    }

    @Override
    public DetailMiniCardHorizontalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.detail_mini_card_ad_horizontal_item, new FrameLayout(parent.getContext()));
        return new DetailMiniCardHorizontalViewHolder(itemView);
    }
}
