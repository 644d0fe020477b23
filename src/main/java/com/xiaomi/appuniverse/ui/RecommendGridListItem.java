/*
 * Grid cell for list-type recommendations that opens a page on click. It first lets
 * MarketUtils.startCommonWebActivity handle the item. Only when that returns false does it start
 * RecommendationGridListActivity with the item's id as subjectId, plus categoryId and title
 * extras.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.xiaomi.appuniverse.util.MarketUtils;

public class RecommendGridListItem extends RecommendGridBaseItem {
    private OnClickListener mClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (!MarketUtils.startCommonWebActivity(RecommendGridListItem.this.getContext(), RecommendGridListItem.this.getItemData())) {
                String subjectId = RecommendGridListItem.this.getItemData().itemId;
                String categoryId = RecommendGridListItem.this.getItemData().categoryId;
                String title = RecommendGridListItem.this.getItemData().title;
                Intent intent = new Intent(RecommendGridListItem.this.getContext(), RecommendationGridListActivity.class);
                // These keys match those read by RecommendationGridListActivity.handleIntent,
                // which returns false when subjectId is empty.
                intent.putExtra("subjectId", subjectId);
                intent.putExtra("categoryId", categoryId);
                intent.putExtra("title", title);
                RecommendGridListItem.this.getContext().startActivity(intent);
            }
        }
    };

    public RecommendGridListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered in the constructor, so every instance inflated from XML responds to clicks.
        setOnClickListener(mClickListener);
    }
}
