/*
 * Common holder type for the comment list, so one adapter can return both comment rows and the
 * footer row.
 */
package com.xiaomi.appuniverse.ui.comment.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseItemViewHolder extends RecyclerView.ViewHolder{
    public BaseItemViewHolder(View itemView) {
        super(itemView);
    }
}
