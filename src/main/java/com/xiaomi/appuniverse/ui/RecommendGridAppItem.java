/*
 * Grid item for recommended apps whose click opens either a web page or the app's detail page.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.MarketUtils;

public class RecommendGridAppItem extends RecommendGridBaseItem {
    public RecommendGridAppItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // mClickListener is a field initializer, which runs after super() and before this line, so
        // it is not null here.
        setOnClickListener(mClickListener);
    }

    private final OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // When startCommonWebActivity reports that it handled the item data, the click ends
            // there.
            if (MarketUtils
                .startCommonWebActivity(RecommendGridAppItem.this.getContext(), getItemData())) {
                return;
            }
            // otherwise open the app detail page with a subject ref
            String ref = "subject/-1";
            // Inside a category page the ref gains the category id, so id 12 gives
            // "subject/-1_12"; anywhere else it stays "subject/-1".
            if (RecommendGridAppItem.this.getContext() instanceof ICategoryPage) {
                ref = ref + "_" + ((ICategoryPage) RecommendGridAppItem.this.getContext()).getCategoryId();
            }
            MarketUtils
                    .startAppDetailActivity(RecommendGridAppItem.this.getContext(),
                            getItemData().itemId,
                            new RefInfo(ref, -1L));

        }
    };
}
