/*
 * Holder for the list's footer row; it looks up the FooterLoadingView with id footer inside the
 * view the adapter passes in, but does not expose it.
 */
package com.xiaomi.appuniverse.ui.comment.ui;

import android.view.View;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.widget.FooterLoadingView;

public class FooterViewHolder extends BaseItemViewHolder{
    private FooterLoadingView mFooterLoadingView;

    public FooterViewHolder(View itemView) {
        super(itemView);
        mFooterLoadingView = itemView.findViewById(R.id.footer);
    }
}
