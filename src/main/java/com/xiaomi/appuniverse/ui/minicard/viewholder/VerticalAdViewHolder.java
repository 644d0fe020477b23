/*
 * Shows a title and up to three recommended apps stacked vertically, each in its own fixed item
 * view. For every filled slot it builds an analytics node with the vertical layout's ref, type and
 * position plus the slot index, binds the item, then reports exposure; slots beyond the list are
 * hidden.
 */
package com.xiaomi.appuniverse.ui.minicard.viewholder;

import android.view.View;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.ui.minicard.analytics.MiniCardAnalyticsNode;
import com.xiaomi.appuniverse.ui.minicard.data.MiniCardAdType;
import com.xiaomi.appuniverse.ui.minicard.data.SuperMiniCardRecApps;

import java.util.List;

public class VerticalAdViewHolder extends DetailMiniCardViewHolder<SuperMiniCardRecApps> {

    private VerticalAdItemViewHolder[] mItems;
    private TextView mTitle;

    public VerticalAdViewHolder(View itemView, UIContext context) {
        super(context);
        // The layout holds exactly three item views, so at most three apps are ever shown.
        mItems = new VerticalAdItemViewHolder[3];

        mTitle = itemView.findViewById(R.id.tv_title);
        mItems[0] = new VerticalAdItemViewHolder(itemView.findViewById(R.id.item1));
        mItems[1] = new VerticalAdItemViewHolder(itemView.findViewById(R.id.item2));
        mItems[2] = new VerticalAdItemViewHolder(itemView.findViewById(R.id.item3));
    }

    @Override
    public void inflateData(String title, String trackPageRef, String trackSource, List<SuperMiniCardRecApps> superMiniCardRecApps) {

        mTitle.setText(title);

        for (int i = 0; i < mItems.length; i++) {
            // With two apps, slots 0 and 1 get tracking indexes 0 and 1 and slot 2 hides; with
            // five apps, only the first three are shown.
            if (i < superMiniCardRecApps.size()) {
                SuperMiniCardRecApps miniCardRecApps = superMiniCardRecApps.get(i);
                MiniCardAnalyticsNode node = MiniCardAnalyticsNode.obtain(miniCardRecApps, context, trackPageRef, trackSource,
                        MiniCardAdType.VERTICAL.getRef(),
                        MiniCardAdType.VERTICAL.getType(),
                        MiniCardAdType.VERTICAL.getPos(),
                        i);

                mItems[i].inflateData(miniCardRecApps, node);
                // Exposure is reported after binding and again on every inflateData call, once for
                // each shown app.
                node.getRecAppInfo().trackExposure();
            } else {
                mItems[i].hide();
            }
        }
    }

}
