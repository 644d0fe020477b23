/*
 * Holds an empty card view with no binding logic.
 */
package com.xiaomi.appuniverse.ui.today.holder;

import android.view.View;

import com.xiaomi.appuniverse.ui.comment.ui.BaseItemViewHolder;

public class TodayEmptyCardHolder extends BaseItemViewHolder {

    public TodayEmptyCardHolder(View itemView) {
        super(itemView);
    }
}
