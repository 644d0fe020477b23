/*
 * Holds the feed footer view with no binding logic.
 */
package com.xiaomi.appuniverse.ui.today.holder;

import android.view.View;

import com.xiaomi.appuniverse.ui.comment.ui.BaseItemViewHolder;

public class TodayFooterCardHolder extends BaseItemViewHolder {

    public TodayFooterCardHolder(View itemView) {
        super(itemView);
    }
}
